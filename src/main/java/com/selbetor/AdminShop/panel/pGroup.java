/*
 * Provides an administration panel for user groups. A single-selection list on the left holds
 * group names, and a table on the right holds the roles of the selected group. Selecting a group
 * calls refreshOne, which loads each role row with its flag stored twice: once in an editable
 * column and once in a hidden snapshot column. The create, rename and delete buttons run stored
 * functions through conn, then call refresh to reload the list. Apply writes only rows whose
 * editable flag differs from the snapshot, and Reset copies the snapshot back into the editable
 * column.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class pGroup extends JPanel{

	private static final long serialVersionUID = 1L;
	public static String name = "Политика групп";
	public static int rule = 5;
	
	/**
	 * Holds the shared ResultSet; both refresh and refreshOne overwrite it.
	 */
	private ConnectDB conn;
	private ResultSet rs = null;
	LogWriter log;
	
	private DefaultListModel listModel = new DefaultListModel();
	private JList list = new JList(listModel);
	private JScrollPane jsp = new JScrollPane(list);
	
	public JButton bNew = new JButton("Создать");
	public JButton bEdit = new JButton("Изменить");
	public JButton bDel = new JButton("Удалить");
	public JButton bOk = new JButton("Применить");
	public JButton bCancel = new JButton("Сбросить");
	
	private Object[] columnNames = {
			"Идентификатор",
			"Наименование",
			"Использовать",
			"Контроль"	
	};
	
	/**
	 * Starts empty; rows are filled only by refreshOne.
	 */
	private Object[][] rowData = {};
    private DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
		
		// Columns 0 and 1 (id and name) are read-only. Column 2 is the user's choice, and column 3
		// is the loaded value that Apply and Reset compare against.
		@Override
		public boolean isCellEditable(int row, int column) {
			if (column == 0 || column == 1)
				return false;
			else
				return true;
		}
		
		@Override
		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
		        case 0:
		            return Integer.class;
		        case 1:
		            return Boolean.class;
		    }
		    return Object.class;
		}
	};
	
	/**
	 * Editors and renderers are picked by the runtime class of the cell value rather than by
	 * getColumnClass. This gives the Boolean values that refreshOne puts in columns 2 and 3 the
	 * checkbox renderer and editor. It needs a non-null value in every cell, because
	 * getValueAt(...).getClass() is called on it.
	 */
	public JTable tbl = new JTable(model){
	    public TableCellEditor getCellEditor(int row, int column) {
		    //получаем cellEditor для Column
		    TableCellEditor cellEditor = getColumnModel().getColumn(column).getCellEditor();
		    //если пусто то get default cell editor
		    if (cellEditor == null)
		      cellEditor = getDefaultEditor(getModel().getValueAt(row, column).getClass());
		    return cellEditor;
	    }
	    public TableCellRenderer getCellRenderer(int row, int column) {
		    //получаем cellRenderer для Column
		    TableCellRenderer cellRenderer = getColumnModel().getColumn(column).getCellRenderer();
		    //если пусто то get default cell renderer
		    if (cellRenderer == null)
		    	cellRenderer = getDefaultRenderer(getModel().getValueAt(row, column).getClass());
		    return cellRenderer;
	    }
	  };
	
	public JScrollPane jsp2 = new JScrollPane(tbl);
	int iUserNum = -1;
	
	private TableColumn column = null;
	/**
	 * Preferred widths per column. A 0 hides the column (see vSetLenght), so the id column and the
	 * snapshot column stay in the model but are never shown.
	 */
	private int[] oLenColumn = {0, 400, 100, 0};
	

	private JPanel jPIntName = new JPanel(new BorderLayout());
	private JLabel LInName = new JLabel("Введите наименование:");
	private JTextField TFInName = new myJTextField(40, 0);
	
	private ActionListener al;
	/**
	 * Fires once, 250 ms after a create or rename dialog is opened. showConfirmDialog is modal and
	 * blocks the handler, so the delayed focus request reaches the text field while the dialog is
	 * visible.
	 */
	private Timer timer;
	
	private pUser pUsr;
	
	public pGroup(ConnectDB conn, LogWriter log, pUser pUsr) {
		// Eight columns and seven rows. The list column (2) and the table column (4) grow equally;
		// columns 5 to 7 are fixed 100px button slots, and rows 4 and 6 hold the two button rows.
		this.setLayout(new FormLayout("5px,fill:10px:grow(1),5px,fill:0px:grow(1),100px,100px,100px,5px", "5px,fill:1px:grow(1),5px,20px,5px,20px,5px"));
		this.conn = conn;
		this.log = log;
		this.pUsr = pUsr;
		
		bNew.setMargin(new Insets(1, 1, 1, 1));
		bNew.setIcon(Config.icon_add);
		bEdit.setMargin(new Insets(1, 1, 1, 1));
		bEdit.setIcon(Config.icon_edit);
		bDel.setMargin(new Insets(1, 1, 1, 1));
		bDel.setIcon(Config.icon_remove);
		bOk.setMargin(new Insets(1, 1, 1, 1));
		bOk.setIcon(Config.icon_ok);
		bCancel.setMargin(new Insets(1, 1, 1, 1));
		bCancel.setIcon(Config.icon_cancel);
		
		jPIntName.add(LInName, BorderLayout.NORTH);
		jPIntName.add(TFInName, BorderLayout.CENTER);
		
		
		// Инициализация кнопок
		
		bOk.setMargin(new Insets(1, 1, 1, 1));
		
		
		al = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				TFInName.requestFocusInWindow();
			}
		};
		
        // инициализируем таймер
		timer = new Timer(250, al);
        timer.setRepeats(false);
		     
		// определяем ширину колонок
		
		for (int i = 0; i <4; i++) {
			vSetLenght(i);
		}
		
		
		// определение действий
		
		bNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				TFInName.setText("");
				// Started before the modal dialog opens, so it fires while the dialog is still
				// showing.
				timer.start();
				
				if (JOptionPane.showConfirmDialog(null, jPIntName, "Создание новой группы", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
					
					try {
						// The name is quote-escaped before it goes inside the SQL literal. refresh
						// runs only if the call did not throw.
						conn.ExecAsk("SELECT * FROM sf_do_group_user_add('" + escapeSql(TFInName.getText()) + "');");
						JOptionPane.showMessageDialog(null, "Группа успешно создана.", "", JOptionPane.PLAIN_MESSAGE);
						refresh();

					} catch (SQLException se) {
						// The dialog shows the message from character 7 onward. Messages of 7
						// characters or fewer are only logged, with no dialog.
						if (se.getMessage().length()>7)
							JOptionPane.showMessageDialog(null, se.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
						
						log.writeOp(se.getMessage());
					}
				}
				
			}
		});
		
		
		bEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (list.getSelectedIndex()>-1) {
					TFInName.setText("");
					timer.start();
					
					if (JOptionPane.showConfirmDialog(null, jPIntName, "Изменение группы", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
						
						try {
							// Passes the currently selected name first and the new name second.
							// The text field is cleared first, so the new name is never pre-filled
							// with the old one.
							conn.ExecAsk("SELECT * FROM sf_do_group_user_change('" + escapeSql(list.getSelectedValue().toString()) + "','" + escapeSql(TFInName.getText()) + "');");
							JOptionPane.showMessageDialog(null, "Группа успешно изменина.", "", JOptionPane.PLAIN_MESSAGE);
							refresh();

						} catch (SQLException se) {
							if (se.getMessage().length()>7)
								JOptionPane.showMessageDialog(null, se.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
							
							log.writeOp(se.getMessage());
						}
					}
				} else
					JOptionPane.showMessageDialog(null, "Группа не выбрана.", "Ошибка", JOptionPane.ERROR_MESSAGE);
			}
		});
		
		
		bDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (list.getSelectedIndex()>-1) {
					
					// The name is shown unescaped in the prompt and escaped only in the SQL.
					if (JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить '" + list.getSelectedValue().toString() + "'?", "Подтверждение", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
						try {
							conn.ExecAsk("SELECT * FROM sf_do_group_user_del('" + escapeSql(list.getSelectedValue().toString()) + "');");
							JOptionPane.showMessageDialog(null, "Группа успешно удалена.", "", JOptionPane.PLAIN_MESSAGE);
							refresh();
							
						} catch (SQLException se) {
							if (se.getMessage().length()>7)
								JOptionPane.showMessageDialog(null, se.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
							
							log.writeOp(se.getMessage());
						}
					}
				} else
					JOptionPane.showMessageDialog(null, "Группа не выбрана.", "Ошибка", JOptionPane.ERROR_MESSAGE);
				
			}
		});
		
		
		
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				// Skips events fired while the selection is still adjusting, and clear events with
				// no selection. Without this check, refresh's clearSelection would call refreshOne
				// with no value.
				if (!arg0.getValueIsAdjusting() && list.getSelectedIndex()>-1) {
					refreshOne(list.getSelectedValue().toString());
				}
			}
		});

		bCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// Copies the hidden snapshot (column 3) back into the editable column (2), undoing
				// unsaved edits without a database round trip.
				for (int i=0; i<tbl.getRowCount(); i++)
					tbl.getModel().setValueAt(tbl.getModel().getValueAt(i, 3), i, 2);
				
			}
		});
		
		bOk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				
				if (list.getSelectedIndex()>-1) {
					boolean flag = true;
					
					for (int i=0; i<tbl.getRowCount(); i++) {
						
						// Values are compared as strings, so only rows whose checkbox differs from
						// the loaded value are sent.
						if (!tbl.getModel().getValueAt(i, 2).toString().equals(tbl.getModel().getValueAt(i, 3).toString())) {
							
							// Boolean.toString gives "false" or "true", so a leading 'f' means the
							// box is unchecked. The id in column 0 goes into the SQL unquoted.
							if (tbl.getModel().getValueAt(i, 2).toString().charAt(0)=='f') {
								try {
									conn.ExecAsk("SELECT * FROM sf_do_group_user_role_add('" + escapeSql(list.getSelectedValue().toString()) + "'," + tbl.getModel().getValueAt(i, 0) + ",'false')");
								} catch (SQLException e) {
									log.writeOp(e.getMessage());
									flag = false;
									// Stops at the first failure. Rows already written stay saved,
									// and flag suppresses the success message.
									break;
								}
							} else {
								try {
									conn.ExecAsk("SELECT * FROM sf_do_group_user_role_add('" + escapeSql(list.getSelectedValue().toString()) + "'," + tbl.getModel().getValueAt(i, 0) + ",'true')");
								} catch (SQLException e) {
									log.writeOp(e.getMessage());
									flag = false;
									break;
								}
							}
						}
					}
					
					if (flag)
						JOptionPane.showMessageDialog(null, "Данные успешно сохранены.", "", JOptionPane.PLAIN_MESSAGE);
					
					// Reloads from the database whether or not the save succeeded. After a partial
					// failure, the table then shows what was actually stored and a new snapshot.
					refreshOne(list.getSelectedValue().toString());
					
					
				} else
					JOptionPane.showMessageDialog(null, "Группа не выбрана.", "Ошибка", JOptionPane.ERROR_MESSAGE);
				
			}
		});
		
		

		add(jsp, 	new CellConstraints(2, 2, 1, 5, CellConstraints.FILL, CellConstraints.FILL));
		add(jsp2, 	new CellConstraints(4, 2, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
		
		add(bOk, 	new CellConstraints(6, 4, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		add(bCancel, new CellConstraints(7, 4, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

		add(bNew,  	new CellConstraints(5, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		add(bEdit, 	new CellConstraints(6, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		add(bDel,  	new CellConstraints(7, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		
		// Loads the group list at construction time, which also calls pUsr.refresh(), so pUsr must
		// be non-null.
		refresh();
		
	}
	
	// Экранирование одинарных кавычек для строкового литерала SQL
	private static String escapeSql(String value) {
		return value.replace("'", "''");
	}
	
	private void refresh() {
		// Clearing the selection first means the listener ignores the event, since the selected
		// index is -1.
		list.clearSelection();
		tbl.clearSelection();
		
		// Очистка таблицы
		while (model.getRowCount() > 0)
			model.removeRow(0);

		// Emptying the table and list before the query means a failed query leaves both empty
		// rather than stale. The error is only logged.
		listModel.clear();
		
		try {
			rs = conn.QueryAsk("SELECT * FROM sf_get_group_user_list()");
			while (rs.next()) {
				listModel.addElement(rs.getString(1));
			}
			
		} catch (SQLException se) {
			log.writeErr(se.getMessage());
		}
		
		// Tells the user panel to reload too, so it reflects the group changes just made.
		pUsr.refresh();
		
	}
	
	private void vSetLenght(int i) {
		column = tbl.getColumnModel().getColumn(i);
		// A zero width pins the column shut (min = max = preferred = 0). Otherwise the column can
		// be resized from 15px upward, starting at its configured width.
		if (oLenColumn[i]==0) {
			column.setMinWidth(0);
			column.setMaxWidth(0);
			column.setPreferredWidth(0);
		}
		else {
			column.setMaxWidth(Integer.MAX_VALUE);
			column.setMinWidth(15);
			column.setPreferredWidth(oLenColumn[i]);
		}
	}
	
	private void refreshOne(String value) {
		// Очистка таблицы
		while (model.getRowCount() > 0)
			model.removeRow(0);
		
		try {
			// Each row takes the id and name as strings. Column 3 of the result is read twice,
			// once into the editable cell and once into the hidden snapshot cell.
			rs = conn.QueryAsk("SELECT * FROM sf_get_group_user_info('" + escapeSql(value) + "')");
			while (rs.next()) {
				model.addRow(new Object[] {rs.getString(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(3)});
			}
			
			// Sends an extra table-changed event after the rows are added.
			model.newRowsAdded(new TableModelEvent(model));
			
		} catch (SQLException se) {
			log.writeErr(se.getMessage());
		}

		
		
	}

}
