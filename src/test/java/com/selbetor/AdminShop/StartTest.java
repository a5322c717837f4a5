/*
 * Tests program start-up from outside and through the login dialog: the usage text with no
 * arguments, the status and log line when the database is unreachable, the login user list,
 * password checks, tabs granted by rights, and the About item. Each test starts from a freshly
 * loaded schema and disposes every window afterwards. Login runs frmLogo.main on its own thread
 * because it waits in a modal dialog, while the test thread answers that dialog and then polls for
 * the main window.
 */
package com.selbetor.AdminShop;

import static com.selbetor.AdminShop.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selbetor.connect.ConnectDB;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest {
	static final List<String> ALL_TABS = List.of("Настройка", "Магазины", "Политика групп", "Пользователи", "Кассы", "Резервуары",
			"Настройка log", "Операторы", "Список групп АЗС", "Настройка списка доступных АЗС", "Настройка списка доступных групп АЗС",
			"Склады", "Рабочие места");

	@BeforeEach
	void schema() throws Exception { freshSchema(); }

	@AfterEach
	void close() { closeAll(); }

	@Test
	void withoutArgumentsPrintsUsage() throws Exception {
		// Runs frmLogo in a child JVM on the test's class path so its console output can be read;
		// UTF-8 is forced so the Cyrillic usage text reads back unchanged.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
				"-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "com.selbetor.AdminShop.frmLogo")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertEquals(List.of(Text_RU.input_error_msg, Text_RU.input_error_msg2), out.lines().toList());
	}

	@Test
	void unreachableDatabaseGivesReasonAndLogsIt() throws Exception {
		Path log = Path.of("target/unreachable.log");
		Files.deleteIfExists(log);
		// With the default server URL this points at port 1, where the connection fails, so the
		// status must be non-empty and appear in the log after ERR.
		ConnectDB c = new ConnectDB(log.toString(), SERVER.replace("5432", "1") + "none?user=postgres");
		assertFalse(c.GetStatus().isEmpty());
		assertTrue(Files.readString(log).contains(" ERR " + c.GetStatus()));
	}

	/** Starts the program, logs in as the user with the password and returns the main window. */
	static frmMain login(String user, String password) {
		new Thread(() -> frmLogo.main(new String[] {"-l", LOG, "-c", URL})).start();
		attempt(user, password);
		return waitMain();
	}

	/** Answers the showing login dialog with this user and password. */
	static void attempt(String user, String password) {
		JOptionPane p = pane();
		run(() -> {
			find(p, JComboBox.class, c -> true).setSelectedItem(user);
			find(p, JPasswordField.class, c -> true).setText(password);
			p.setValue(JOptionPane.OK_OPTION);
		});
	}

	static frmMain waitMain() {
		// Up to 300 polls 50 ms apart, about 15 seconds.
		for (int i = 0; i < 300; i++) {
			frmMain m = on(() -> {
				for (Window w : Window.getWindows()) if (w instanceof frmMain && w.isShowing()) return (frmMain) w;
				return null;
			});
			if (m != null) return m;
			pause(50);
		}
		throw new AssertionError("main window did not open");
	}

	@Test
	void loginChecksPasswordAndOpensOneTabPerRight() throws Exception {
		// The user added with false must not appear in the login combo, which must hold only the
		// administrator and the other user.
		sql("SELECT sf_do_group_user_add('Кассиры'); SELECT sf_do_group_user_role_add('Кассиры', 7, true);"
				+ "SELECT sf_do_user_list_add('Кассир', 'Кассиры', 'k1', true);"
				+ "SELECT sf_do_user_list_add('Уволенный', 'Кассиры', 'u', false);");
		new Thread(() -> frmLogo.main(new String[] {"-l", LOG, "-c", URL})).start();

		JOptionPane p = pane();
		JComboBox<?> users = on(() -> find(p, JComboBox.class, c -> true));
		assertEquals(List.of("Администратор", "Кассир"), on(() -> List.of(users.getItemAt(0), users.getItemAt(1))));
		assertEquals(2, on(users::getItemCount));
		// Each failed attempt shows a message, answered by ok(), before the login pane is answered
		// again.
		attempt("Администратор", "");
		assertEquals("Необходимо ввести имя пользователя и пароль.", ok());
		attempt("Администратор", "wrong");
		assertEquals("Неверное имя пользователя или пароль.", ok());
		attempt("Администратор", "admin");
		assertEquals(ALL_TABS, tabs(waitMain()));
		closeAll();

		assertEquals(List.of("Кассы"), tabs(login("Кассир", "k1")));
		closeAll();

		// With every right removed, login still shows a message first and then a main window with
		// no tabs.
		sql("DELETE FROM sd_group_user_rule; DELETE FROM sd_rule");
		new Thread(() -> frmLogo.main(new String[] {"-l", LOG, "-c", URL})).start();
		attempt("Администратор", "admin");
		ok();
		assertEquals(List.of(), tabs(waitMain()));
	}

	@Test
	void helpAboutShowsThePanel() throws Exception {
		frmMain main = openMain(1);
		SwingUtilities.invokeLater(() -> main.getJMenuBar().getMenu(1).getItem(0).doClick());
		JOptionPane p = pane();
		assertTrue(on(p::getMessage) instanceof frmAbout);
		run(() -> p.setValue(JOptionPane.OK_OPTION));
	}
}
