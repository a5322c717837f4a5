package com.selbetor.AdminShop;

import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.text.JTextComponent;

/** Test helpers: a freshly loaded schema, and driving the program's windows as a user would. */
public final class Gui {
	public static final String SERVER = System.getProperty("adminshop.server", "jdbc:postgresql://127.0.0.1:5432/");
	public static final String URL = SERVER + "adminshop_test?user=postgres";
	public static final String LOG = "target/test-adminshop.log";

	private Gui() {}

	/** Drops the test database, creates it again and loads sql/adminshop.sql. */
	public static void freshSchema() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER + "postgres?user=postgres"); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS adminshop_test WITH (FORCE)");
			s.execute("CREATE DATABASE adminshop_test");
		}
		sql(Files.readString(Path.of("sql/adminshop.sql")));
	}

	public static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** Rows of a query, each row its columns joined by '|'. */
	public static List<String> rows(String sql) throws Exception {
		List<String> out = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(URL); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) b.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.add(b.toString());
			}
		}
		return out;
	}

	/** The main window as frmLogo opens it after a login of the given user id. */
	public static frmMain openMain(int user) {
		return new frmMain(new ConnectDB(LOG, URL), new LogWriter(LOG), user, 0);
	}

	public static <T extends Component> T tab(frmMain main, String title) {
		return on(() -> {
			JTabbedPane p = find(main, JTabbedPane.class, t -> true);
			p.setSelectedIndex(p.indexOfTab(title));
			@SuppressWarnings("unchecked") T c = (T) p.getComponentAt(p.indexOfTab(title));
			return c;
		});
	}

	public static List<String> tabs(frmMain main) {
		return on(() -> {
			JTabbedPane p = find(main, JTabbedPane.class, t -> true);
			List<String> out = new ArrayList<>();
			for (int i = 0; i < p.getTabCount(); i++) out.add(p.getTitleAt(i));
			return out;
		});
	}

	public static <T> T on(Callable<T> task) {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> { try { r.set(task.call()); } catch (Exception e) { err.set(e); } });
		} catch (Exception e) { throw new RuntimeException(e); }
		if (err.get() != null) throw new RuntimeException(err.get());
		return r.get();
	}

	public static void run(Runnable task) { on(() -> { task.run(); return null; }); }

	/** Runs a user action later, since it may wait in a modal dialog. */
	public static void later(Runnable action) { SwingUtilities.invokeLater(action); }

	/** Presses a button later, since its action may wait in a modal dialog. */
	public static void click(Container root, String text) {
		AbstractButton b = on(() -> find(root, AbstractButton.class, x -> text.equals(x.getText())));
		later(b::doClick);
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		List<T> all = all(root, type, p);
		if (all.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " in " + root.getClass().getSimpleName());
		return all.get(0);
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
		List<T> out = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c))) out.add(type.cast(c));
			if (c instanceof Container) out.addAll(all((Container) c, type, p));
		}
		return out;
	}

	/** The component that follows the label with this text, as in the panels' label and field grids. */
	public static <T extends Component> T beside(Container root, String label) {
		return on(() -> {
			JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
			Container parent = l.getParent();
			for (int i = 0; i < parent.getComponentCount() - 1; i++)
				if (parent.getComponent(i) == l) {
					@SuppressWarnings("unchecked") T c = (T) parent.getComponent(i + 1);
					return c;
				}
			throw new AssertionError("nothing beside " + label);
		});
	}

	public static void type(Container root, String label, String text) {
		JTextComponent f = beside(root, label);
		run(() -> f.setText(text));
	}

	public static void choose(Container root, String label, int index) {
		JComboBox<?> c = beside(root, label);
		run(() -> c.setSelectedIndex(index));
	}

	/** Selects the tree node reached by these titles below the root. */
	public static void pick(JTree tree, String... titles) {
		run(() -> {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
			for (String t : titles) {
				DefaultMutableTreeNode next = null;
				for (int i = 0; i < node.getChildCount(); i++)
					if (t.equals(String.valueOf(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()))) next = (DefaultMutableTreeNode) node.getChildAt(i);
				if (next == null) throw new AssertionError(t + " not under " + node);
				node = next;
			}
			tree.setSelectionPath(new TreePath(node.getPath()));
		});
	}

	/** The tree as lines of titles, children indented by two spaces. */
	public static List<String> lines(JTree tree) {
		return on(() -> {
			List<String> out = new ArrayList<>();
			java.util.Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				if (!n.isRoot()) out.add("  ".repeat(n.getLevel() - 1) + n.getUserObject());
			}
			return out;
		});
	}

	/** Right-clicks the row of the table, then clicks the popup menu's item with this text. */
	public static void popup(JTable t, int row, String item) {
		run(() -> {
			java.awt.Rectangle r = t.getCellRect(row, 0, true);
			t.dispatchEvent(new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					r.x + 2, r.y + 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
		});
		javax.swing.JMenuItem m = on(() -> {
			for (Window w : Window.getWindows())
				for (javax.swing.JMenuItem i : all(w, javax.swing.JMenuItem.class, x -> x.isShowing() && item.equals(x.getText()))) return i;
			throw new AssertionError("no menu item " + item);
		});
		later(m::doClick);
	}

	/** Waits for a showing dialog with this title. */
	public static JDialog dialog(String title) {
		for (int i = 0; i < 300; i++) {
			JDialog d = on(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
				return null;
			});
			if (d != null) return d;
			pause(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Waits for the next showing option pane that is not answered yet. */
	public static JOptionPane pane() {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			JOptionPane p = on(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						List<JOptionPane> ps = all((Container) w, JOptionPane.class, x -> x.getValue() == JOptionPane.UNINITIALIZED_VALUE);
						if (!ps.isEmpty()) return ps.get(0);
					}
				return null;
			});
			if (p != null) return p;
			pause(50);
		}
		throw new AssertionError("no dialog appeared");
	}

	/** Answers the next dialog and returns its message, as text when it is text. */
	public static Object answer(int value) {
		JOptionPane p = pane();
		Object m = on(p::getMessage);
		run(() -> p.setValue(value));
		return m;
	}

	/** Answers the next dialog with OK and returns its text message. */
	public static String ok() {
		Object m = answer(JOptionPane.OK_OPTION);
		return m instanceof String ? (String) m : null;
	}

	/** Answers the next dialog, which must show a form, after filling it. */
	public static void form(java.util.function.Consumer<Container> fill, int value) {
		JOptionPane p = pane();
		Container m = (Container) on(p::getMessage);
		fill.accept(m);
		run(() -> p.setValue(value));
	}

	/** Answers the next dialog, which asks for one line of text, with this text and Yes. */
	public static void enter(String text) {
		form(f -> run(() -> find(f, javax.swing.JTextField.class, x -> true).setText(text)), JOptionPane.YES_OPTION);
	}

	public static void select(JTable t, int row) {
		run(() -> t.setRowSelectionInterval(row, row));
	}

	public static List<List<String>> table(JTable t) {
		return on(() -> {
			List<List<String>> out = new ArrayList<>();
			for (int r = 0; r < t.getRowCount(); r++) {
				List<String> row = new ArrayList<>();
				for (int c = 0; c < t.getColumnCount(); c++) row.add(String.valueOf(t.getModel().getValueAt(r, c)));
				out.add(row);
			}
			return out;
		});
	}

	public static int rowOf(JTable t, int col, String value) {
		List<List<String>> rows = table(t);
		for (int r = 0; r < rows.size(); r++) if (rows.get(r).get(col).equals(value)) return r;
		throw new AssertionError(value + " not in " + rows);
	}

	/** Waits until all dialogs are closed and the event queue is idle. */
	public static void settle() {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			boolean open = on(() -> {
				for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) return true;
				return false;
			});
			if (!open) { run(() -> {}); return; }
			pause(50);
		}
		throw new AssertionError("a dialog stayed open");
	}

	public static void closeAll() {
		run(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	public static String text(JComponent c) {
		return on(() -> c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
	}

	public static void pause(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
