/*
 * Shows a read-only, single-selection table of shop cards loaded from sf_get_ident_list and a
 * read-only text area with details of the selected card. It also offers create, edit and
 * delete/restore actions through one modal form, jPAll, shown in confirm dialogs. Selecting a row
 * calls refresh_info, which caches that card's fields in the m* fields. The edit dialog fills its
 * form from this cache, and the delete button uses mStatus from it to choose between delete and
 * restore. Each successful write calls refresh, which reloads the table, computes iNum as the
 * prefill for a new identifier, and resets mNum so the next selection queries again.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;
import com.selbetor.func.func;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Panel holding the table, the detail area and the three action buttons, with all database access
 * going through the supplied connection.
 */
public class pShop extends JPanel {
	private static final long serialVersionUID = 1L;
	
	public static String name = "Магазины";
	public static int rule = 4;
	
	private ConnectDB conn;
	/**
	 * Result set shared by refresh and refresh_info; each call overwrites it with its own query
	 * result.
	 */
	private ResultSet rs = null;
	
	LogWriter log;
	
    /**
     * Column order matches the order of values that refresh passes to addRow: identifier, number,
     * name, status text, type label.
     */
    String[] columnNames = {"Идент.", "Ном.", "Наименование АЗС", "Статус", "Тип"};
    Object data[][] = new Object[0][]; 
    /**
     * The model starts with no rows and is filled only by refresh. No cell is editable, so every
     * change goes through the dialogs.
     */
    private DefaultTableModel model = new DefaultTableModel(data, columnNames) {
    //cells are read-only
		public boolean isCellEditable(final int row, final int column) {
			return false;
        }
    };
	private JTable jTable = new JTable(model);
	private JScrollPane jsp = new JScrollPane(jTable);
	
	private TableColumn column = null;
	/**
	 * Preferred widths for the five columns, read by vSetLenght. A zero entry would hide that
	 * column, and the array length must match columnNames.
	 */
	private int oLenColumn[] = new int[]{50, 50, 200, 100, 100};
	
	//BUTTON
	public JButton bNew = new JButton("Создать");
	public JButton bEdit = new JButton("Изменить");
	public JButton bDel = new JButton("Удалить");
	
	//TEXT
	public JTextArea tArea = new JTextArea();
	private JScrollPane jsp2 = new JScrollPane(tArea);
	
    /**
     * Form fields for the dialog. jTFN holds the identifier, jTFN1 to jTFN5 and jTFd1 are
     * required, and jTFd2 to jTFd4 may be left empty.
     */
    private myJTextField jTFN = new myJTextField(6, 1); 
    private myJTextField jTFName = new myJTextField(1023, 0); 
    private myJTextField jTFN1 = new myJTextField(5, 1); 
    private myJTextField jTFN2 = new myJTextField(5, 1); 
    private myJTextField jTFN3 = new myJTextField(5, 1); 
    private myJTextField jTFN4 = new myJTextField(5, 1); 
    private myJTextField jTFN5 = new myJTextField(5, 1); 
    private myJTextField jTFd1 = new myJTextField(5, 1); 
    private myJTextField jTFd2 = new myJTextField(1023, 0); 
    private myJTextField jTFd3 = new myJTextField(1023, 0); 
    private myJTextField jTFd4 = new myJTextField(1023, 0);
    //ComboBox
    private JComboBox jCBtype = new JComboBox(new String[]{"Локальный", "Другой из сети", "Подчиненный", "Верхний уровень", "Верхний уровень локальный"});
    /**
     * The level index chosen here is sent to the database plus one, and refresh_info subtracts one
     * when reading it back.
     */
    private JComboBox jCBtype2 = new JComboBox(new String[]{"Компания-собственник", "Управляющая компания", "Эксплуатирующая организация(филиал)", "Владелец АЗС", "АЗС"});
    //LABEL
    private JLabel jLN = new JLabel("Уникальный идентификатор АЗС"); 
    private JLabel jLName = new JLabel("Наименование АЗС"); 
    private JLabel jLN1 = new JLabel("Код компания-собственник"); 
    private JLabel jLN2 = new JLabel("Код управляющей компании"); 
    private JLabel jLN3 = new JLabel("Код эксплуатирующая организация(филиал)"); 
    private JLabel jLN4 = new JLabel("Код владельца АЗС"); 
    private JLabel jLN5 = new JLabel("Код АЗС"); 
    private JLabel jLd1 = new JLabel("Номер АЗС для отчетов"); 
    private JLabel jLd2 = new JLabel("ИНН/КПП для отчетов"); 
    private JLabel jLd3 = new JLabel("Адрес юридический для отчетов"); 
    private JLabel jLd4 = new JLabel("Банковские реквизиты для отчетов"); 
    private JLabel jLtype = new JLabel("Тип магазина"); 
    private JLabel jLtype2 = new JLabel("Уровень"); 
	/**
	 * Thirteen rows of two cells, one row for each label/field pair added in the constructor.
	 */
	private JPanel jPInsert = new JPanel(new GridLayout(13, 2));

	/**
	 * Cache of the selected card, filled by refresh_info. mNum of -1 means nothing is cached, so
	 * the next selection always queries.
	 */
	int mNum = -1;
    String mName = "";
	int mN1 = -1;
	int mN2 = -1;
    int mN3 = -1;
    int mN4 = -1;
    int mN5 = -1;
    int md1 = -1;
    String md2 = "";
    String md3 = "";
    String md4 = "";
    /**
     * True when the cached card shows as deleted. This decides whether bDel deletes or restores,
     * and sets its caption.
     */
    boolean mStatus = false;
    int mtype = -1;
    int mtype2 = -1;
    /**
     * Message component for the create and edit dialogs: the form sits in the center and jText
     * shows the prompt at the bottom.
     */
    private JPanel jPAll = new JPanel(new BorderLayout());
    private JLabel jText = new JLabel(" ");
	 
	int iUserNum = -1;
	/**
	 * Same labels in the same order as jCBtype, so one stored type index selects both the combo
	 * entry and the table text.
	 */
	private String[] typeNames = new String[]{"Локальный", "Другой из сети", "Подчиненный", "Верхний уровень", "Верхний уровень локальный"};

	/**
	 * Identifier proposed for a new card. refresh sets it to one more than the largest identifier
	 * loaded.
	 */
	int iNum = -1;
	
	/**
	 * bAccess is captured by all three button listeners. When it is false, each button only shows
	 * a notice and changes nothing.
	 */
	public pShop(ConnectDB conn, LogWriter log, boolean bAccess) {
		// The table sits in a growing row, the detail area in a 100px row and the buttons in a
		// 20px row. The three 100px columns hold the buttons.
		this.setLayout(new FormLayout("5px,140px,5px,fill:1px:grow(1),5px,100px,100px,100px,5px", "5px,fill:1px:grow(1),5px,100px,5px,20px,5px"));
		
		this.conn = conn;
		this.log = log;
		
		bNew.setMargin(new Insets(1,1,1,1));
		bNew.setIcon(Config.icon_add);
		bEdit.setMargin(new Insets(1,1,1,1));
		bEdit.setIcon(Config.icon_edit);
		bDel.setMargin(new Insets(1,1,1,1));
		bDel.setIcon(Config.icon_remove);
		
		// Disabling the area makes it read-only, and the black disabled text color keeps its
		// contents readable.
		tArea.setEnabled(false);
		tArea.setDisabledTextColor(Color.BLACK);
		tArea.setBackground(new Color(231,231,231));
		
        jPInsert.add(jLN); jPInsert.add(jTFN);
        jPInsert.add(jLName); jPInsert.add(jTFName);
        jPInsert.add(jLN1); jPInsert.add(jTFN1);
        jPInsert.add(jLN2); jPInsert.add(jTFN2);
        jPInsert.add(jLN3); jPInsert.add(jTFN3);
        jPInsert.add(jLN4); jPInsert.add(jTFN4);
        jPInsert.add(jLN5); jPInsert.add(jTFN5);
        jPInsert.add(jLd1); jPInsert.add(jTFd1);
        jPInsert.add(jLd2); jPInsert.add(jTFd2);
        jPInsert.add(jLd3); jPInsert.add(jTFd3);
        jPInsert.add(jLd4); jPInsert.add(jTFd4);
        jPInsert.add(jLtype); jPInsert.add(jCBtype);
        jPInsert.add(jLtype2); jPInsert.add(jCBtype2);
        
        jText.setPreferredSize(new Dimension(0, 24)); jText.setHorizontalAlignment(JLabel.CENTER); jText.setVerticalAlignment(JLabel.CENTER);
		jPAll.add(jText, BorderLayout.SOUTH); jPAll.add(jPInsert, BorderLayout.CENTER);
		//Событие на кнопки
		bNew.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (!bAccess) {
					JOptionPane.showMessageDialog(null, "Установлен запрет на редактирование данного спраовчника из МСМ.", "", JOptionPane.PLAIN_MESSAGE);
					return;
				}
				// The form is reset for a new card: the identifier is prefilled with iNum, the
				// type is set to the first entry and the level to the last one (index 4).
				jTFN.setText(String.valueOf(iNum));
			    jTFName.setText("");
			    jTFN1.setText("");
			    jTFN2.setText("");
			    jTFN3.setText("");
			    jTFN4.setText("");
			    jTFN5.setText("");
			    jTFd1.setText("");
			    jTFd2.setText("");
			    jTFd3.setText("");
			    jTFd4.setText("");
			    jCBtype.setSelectedIndex(0);
			    jCBtype2.setSelectedIndex(4);
	        	jText.setText("Создать новую карточку?");
				// The loop keeps reopening the dialog, with entered values kept, while the user
				// confirms. A failed check or a failed insert shows a message and loops again; a
				// successful insert breaks out. Choosing No or closing the dialog ends the loop.
				// Yes counts as OK because YES_OPTION and OK_OPTION share the value 0.
				while(JOptionPane.showConfirmDialog(null, jPAll, "Создание карточки магазина", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
					// The fields are checked in order and only the first empty one is reported per
					// attempt.
					if (jTFN.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен идентификатор.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFName.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введено наименование.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFN1.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен номер компании.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFN2.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен номер управдяющей компании.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFN3.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен номер эксплуатирующей организации.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFN4.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен номер владельца.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFN5.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен номер АЗС.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else if (jTFd1.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "Не введен номер АЗС для отчетов.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					} else {
						try {
							// The type index is sent as is (0..4), because refresh() uses the
							// stored value directly as an index into typeNames. The level index is
							// shifted up by one to match the stored form that refresh_info() reads
							// back.
							conn.ExecAsk("SELECT * FROM sf_do_ident_add("+sqlStr(jTFN.getText())+","+sqlStr(jTFName.getText())+","+sqlStr(jTFN1.getText())+","+sqlStr(jTFN2.getText())+","+sqlStr(jTFN3.getText())+","+sqlStr(jTFN4.getText())+","+sqlStr(jTFN5.getText())+","+sqlStr(jTFd1.getText())+","+sqlStr(jTFd2.getText())+","+sqlStr(jTFd3.getText())+","+sqlStr(jTFd4.getText())+","+jCBtype.getSelectedIndex()+","+(jCBtype2.getSelectedIndex()+1)+")");
							
							// refresh runs before break, so the new card appears in the table and
							// iNum moves past its identifier.
							JOptionPane.showMessageDialog(null, "Карточка успешно создана.", "", JOptionPane.PLAIN_MESSAGE);
							refresh();
							break;
						} catch (SQLException mess) {
							// Only text after the first seven characters of the error is shown. A
							// message of seven characters or fewer is only logged. Every failure
							// is written with writeOp.
							if (mess.getMessage().length() > 7) {
								JOptionPane.showMessageDialog(null, mess.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
							}
							log.writeOp(mess.getMessage());
						}
					}
				}
			}
		});
		
		bEdit.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (!bAccess) {
					JOptionPane.showMessageDialog(null, "Установлен запрет на редактирование данного спраовчника из МСМ.", "", JOptionPane.PLAIN_MESSAGE);
					return;
				}
				if (jTable.getSelectedRow() < 0) {
					JOptionPane.showMessageDialog(null, "Не выбран магазин из списка.", "Ошибка", JOptionPane.ERROR_MESSAGE);
				} else {
					// The identifier comes from the selected table row. The other fields come from
					// the cache that the selection listener filled through refresh_info for that
					// row.
					jTFN.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(), 0)));
				    jTFName.setText(mName);
				    jTFN1.setText(String.valueOf(mN1));
				    jTFN2.setText(String.valueOf(mN2));
				    jTFN3.setText(String.valueOf(mN3));
				    jTFN4.setText(String.valueOf(mN4));
				    jTFN5.setText(String.valueOf(mN5));
				    jTFd1.setText(String.valueOf(md1));
				    jTFd2.setText(md2);
				    jTFd3.setText(md3);
				    jTFd4.setText(md4);
				    // mtype is used as the index as stored. mtype2 has already been shifted back
				    // to a zero-based index.
				    jCBtype.setSelectedIndex(mtype);
				    jCBtype2.setSelectedIndex(mtype2);
		        	jText.setText("Сохранить изменения?");
					while(JOptionPane.showConfirmDialog(null, jPAll, "Изменение карточки магазина", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
						if (jTFName.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введено наименование.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else if (jTFN1.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введен номер компании.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else if (jTFN2.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введен номер управдяющей компании.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else if (jTFN3.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введен номер эксплуатирующей организации.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else if (jTFN4.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введен номер владельца.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else if (jTFN5.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введен номер АЗС.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else if (jTFd1.getText().length() == 0) {
							JOptionPane.showMessageDialog(null, "Не введен номер АЗС для отчетов.", "Ошибка", JOptionPane.ERROR_MESSAGE);
						} else {
							try {
								// The first argument is the identifier currently in the table row,
								// and the second is the one in the form, so an edit can change the
								// identifier.
								conn.ExecAsk("SELECT * FROM sf_do_ident_change("+sqlStr(String.valueOf(model.getValueAt(jTable.getSelectedRow(), 0)))+","+sqlStr(jTFN.getText())+","+sqlStr(jTFName.getText())+","+sqlStr(jTFN1.getText())+","+sqlStr(jTFN2.getText())+","+sqlStr(jTFN3.getText())+","+sqlStr(jTFN4.getText())+","+sqlStr(jTFN5.getText())+","+sqlStr(jTFd1.getText())+","+sqlStr(jTFd2.getText())+","+sqlStr(jTFd3.getText())+","+sqlStr(jTFd4.getText())+","+jCBtype.getSelectedIndex()+","+(jCBtype2.getSelectedIndex()+1)+")");
								
								JOptionPane.showMessageDialog(null, "Карточка успешно изменена.", "", JOptionPane.PLAIN_MESSAGE);
								refresh();
								break;
							} catch (SQLException mess) {
								if (mess.getMessage().length() > 7) {
									JOptionPane.showMessageDialog(null, mess.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
								}
								log.writeOp(mess.getMessage());
							}
						}
					}
				}
			}
		});
		
		bDel.addActionListener( 
	        new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (!bAccess) {
					JOptionPane.showMessageDialog(null, "Установлен запрет на редактирование данного спраовчника из МСМ.", "", JOptionPane.PLAIN_MESSAGE);
					return;
				}
				if (jTable.getSelectedRow() < 0) {
					JOptionPane.showMessageDialog(null, "Не выбран магазин из списка.", "Ошибка", JOptionPane.ERROR_MESSAGE);
				} else {
					// Whether this deletes or restores depends on mStatus of the cached card.
					// Deleting passes 'true' and restoring passes 'false', matching refresh, which
					// shows a true status as deleted.
					if (!mStatus) {
						if (JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить карточку с магазином '"+model.getValueAt(jTable.getSelectedRow(), 2) +"' ?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
							try {
								conn.ExecAsk("SELECT * FROM sf_do_ident_del("+sqlStr(String.valueOf(model.getValueAt(jTable.getSelectedRow(), 0)))+",'true')");
								JOptionPane.showMessageDialog(null, "Карточка успешно удалена.", "", JOptionPane.PLAIN_MESSAGE);
								refresh();
							} catch (SQLException mess) {
								if (mess.getMessage().length() > 7) {
									JOptionPane.showMessageDialog(null, mess.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
								}
								log.writeOp(mess.getMessage());
							}
						}
					} else if (JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите восстановить карточку с магазином '"+model.getValueAt(jTable.getSelectedRow(), 2) +"' ?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
						try {
							conn.ExecAsk("SELECT * FROM sf_do_ident_del("+sqlStr(String.valueOf(model.getValueAt(jTable.getSelectedRow(), 0)))+",'false')");
							JOptionPane.showMessageDialog(null, "Карточка успешно восстановлена.", "", JOptionPane.PLAIN_MESSAGE);
							refresh();
						} catch (SQLException mess) {
							if (mess.getMessage().length() > 7) {
								JOptionPane.showMessageDialog(null, mess.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
							}
							log.writeOp(mess.getMessage());
						}
					}
				}
			}
		});
		
		// The listener fires only once a selection has settled and a row is actually selected. So
		// the clearSelection call in refresh does not trigger a detail query.
		jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && jTable.getSelectedRow() > -1) {
					refresh_info();
				}
			}
		});
		
		jTable.setRowSelectionAllowed(true);
		jTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// One call for each of the five columns, so oLenColumn must have at least five entries.
		for (int i = 0; i < 5; i++) {
			vSetLenght(i);
		}
		//ADD
		this.add(jsp, new CellConstraints(2, 2, 7, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(jsp2, new CellConstraints(2, 4, 7, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(bNew, new CellConstraints(6, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(bEdit, new CellConstraints(7, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(bDel, new CellConstraints(8, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		
		//обновить
		this.refresh();
	}
	
	// builds an SQL escape-string literal, escaping backslashes and single quotes
	private static String sqlStr(String s) {
		// Returns an escape-string literal with backslashes doubled and quotes doubled, or
		// unquoted NULL for null input. For example, O'B\x becomes E'O''B\\x'.
		return s == null ? "NULL" : "E'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	/**
	 * Selection is cleared before rows are removed, so the selection listener does not act on rows
	 * that are disappearing. Rows are then removed one at a time from the top until the model is
	 * empty.
	 */
	private void refresh() { 
		jTable.clearSelection();
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
		
		// Starting at zero means an empty list, or a query that fails at once, leaves iNum at 1.
		int iNewNum = 0;
		try {
			rs = conn.QueryAsk("SELECT * FROM sf_get_ident_list()");
			while (rs.next()) {
				// The fifth column indexes typeNames directly, so a stored type must stay within 0..4.
				// A false status shows as active and a true status shows as deleted; deleted rows
				// stay in the list.
				model.addRow(new Object[] {rs.getString(1), rs.getString(2), rs.getString(3), (!rs.getBoolean(4) ? "Активный" : "Удаленный"), typeNames[rs.getInt(5)]});
				
				// The largest first-column value is tracked as a number. For example, identifiers
				// 3, 7 and 5 give iNewNum 7 and then iNum 8.
				if (rs.getInt(1) > iNewNum) {
					iNewNum = rs.getInt(1);
				}
			}
			// Tells listeners that the whole table's rows were added, after all rows are in the
			// model.
			model.newRowsAdded(new TableModelEvent(model));
		} catch (SQLException e) {
			log.writeErr(e.getMessage());
		}
		// This runs even after a query failure, so iNum then reflects only the rows read before
		// the error.
		iNum = iNewNum+1;
		tArea.setText(" ");
		// Resetting mNum invalidates the cache, so reselecting the same identifier after a reload
		// queries the database again.
		mNum = -1;
	}
	
	private void refresh_info() {
		// Queries only when the selected identifier differs from the cached mNum. Clicking the row
		// that is already loaded keeps the cache as it is.
		if (mNum != func.StrToInt(model.getValueAt(jTable.getSelectedRow(), 0).toString())) {
			try {
				rs = conn.QueryAsk("SELECT * FROM sf_get_ident_info("+sqlStr(model.getValueAt(jTable.getSelectedRow(), 0).toString())+")");

				// If no row comes back, the cache, the text area and the bDel caption keep their
				// previous values.
				if (rs.next()) {
					mNum = rs.getInt(1);
					mName = rs.getString(2);
					mN1 = rs.getInt(3);
					mN2 = rs.getInt(4);
					mN3 = rs.getInt(5);
					mN4 = rs.getInt(6);
					mN5 = rs.getInt(7);
					md1 = rs.getInt(8);
					md2 = rs.getString(9);
					md3 = rs.getString(10);
					md4 = rs.getString(11);
					mStatus = rs.getBoolean(12);
					mtype = rs.getInt(13);
					// Stored levels start at one, so the value is shifted back to the combo index.
					// For example, a stored 5 selects index 4.
					mtype2 = rs.getInt(14)-1;
					
					// Shows the name, then the five codes joined by dashes (such as
					// 10-20-30-40-50), then the report number and the three report strings, each
					// on its own line.
					tArea.setText(mName+"\n"+mN1+"-"+mN2+"-"+mN3+"-"+mN4+"-"+mN5+"\n"+md1+"\n"+md2+"\n"+md3+"\n"+md4);
					// Moves the caret to the start so the area shows the top of the text after it
					// is replaced.
					tArea.setCaretPosition(0);
					
					// The bDel caption follows the cached status, matching what its listener will
					// do with this card.
					if (mStatus) {
						bDel.setText("Восстановить");
					} else {
						bDel.setText("Удалить");
					}
				}
			} catch (SQLException e) {
				log.writeErr(e.getMessage());
			}
		}
	}
	
	/**
	 * A zero width fixes the column at zero so it is hidden. Any other width allows 15 px up to
	 * unbounded, with the configured preferred width.
	 */
	private void vSetLenght(int iCol) {
		column = jTable.getColumnModel().getColumn(iCol);

		if (oLenColumn[iCol] == 0) {
			column.setMaxWidth(0); column.setMinWidth(0); column.setPreferredWidth(0);
		} else {
			column.setMaxWidth(Integer.MAX_VALUE); column.setMinWidth(15); column.setPreferredWidth(oLenColumn[iCol]);
		}
	}
}
