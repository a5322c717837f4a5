/*
 * A Swing panel that lists the rows of the database table sd_placelist and lets the user create,
 * edit and delete them. refresh() reloads the whole table model from a query. The New and Edit
 * buttons reuse one shared form (jPAll) inside a confirm dialog and write it back with INSERT or
 * UPDATE. Delete removes the selected row by its id_shop and place. After each successful write
 * the panel calls refresh(). The selected table row is the only link between the list and the edit
 * or delete statements.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.BorderLayout;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class pPlace extends JPanel {
    private static final long serialVersionUID = 1L;

    public static String name = "Рабочие места";

    public static int rule = 64;

    private ConnectDB conn;

    private ResultSet rs = null;

    LogWriter log;

    /**
     * Seven model columns. Column 0 holds id_shop, 1 place, 2 title, 3 window_title, 4 ip, 5 the
     * type label and 6 the raw type code as text. Columns 0 and 6 are hidden from view but are
     * still read by the handlers.
     */
    String[] columnNames = {"Идент.", "Ном. раб. места", "Наименование",
            "Окно выдачи", "ip", "Тип", "Код типа"};

    Object[][] data = {};

    /**
     * Every cell is read-only, so the table changes only through refresh(). Edits go through the
     * dialog, never in place.
     */
    private DefaultTableModel model = new DefaultTableModel(data, columnNames) {
        public boolean isCellEditable(int rowIndex, int mColIndex) {
            return false;
        }
    };

    private JTable jTable = new JTable(model);

    private JScrollPane jsp = new JScrollPane(jTable);

    private TableColumn column = null;
    /**
     * Widths for view columns 0 to 4, applied by vSetLenght. A 0 hides column 0. Columns 5 and 6
     * are not covered: column 5 keeps its default width, and column 6 is hidden separately in the
     * constructor.
     */
    private int oLenColumn[] = {0, 60, 100, 100, 100};

    public JButton bNew = new JButton("Создать");
    public JButton bEdit = new JButton("Изменить");
    public JButton bDel = new JButton("Удалить");

    private myJTextField jTFN1 = new myJTextField(5, 1);
    private myJTextField jTFN2 = new myJTextField(80, 0);
    private myJTextField jTFN3 = new myJTextField(80, 0);
    private myJTextField jTFN4 = new myJTextField(80, 0);
    /**
     * The item index doubles as the typ code stored in the database. Index 0 through 6 is written
     * as typ, and refresh() maps a stored typ back to the label at that index; for example, typ 2
     * shows as "ТСО".
     */
    private JComboBox jCBtype = new JComboBox(new String[]{"Сервер + оператор",
            "Оператор", "ТСО", "Кухня кафе", "Товаровед", "Мойка", "СТО"});

    private JLabel jLN1 = new JLabel("Номер рабочего места");
    private JLabel jLN2 = new JLabel("Наименование");
    private JLabel jLN3 = new JLabel("Окно выдачи");
    private JLabel jLN4 = new JLabel("ip");
    private JLabel jLN5 = new JLabel("Тип");
    /**
     * Five label and field pairs, filled row by row in the order they are added below, form the
     * shared edit form.
     */
    private JPanel jPInsert = new JPanel(new GridLayout(5, 2));
    /**
     * A single form instance is shared by the New and Edit dialogs. Each handler must reset or
     * fill the fields before showing it.
     */
    private JPanel jPAll = new JPanel(new BorderLayout());
    /**
     * A message line under the form; each handler sets it to say what pressing Yes will do.
     */
    private JLabel jText = new JLabel(" ");

    int iUserNum = -1;

    public pPlace(ConnectDB conn, LogWriter log) {
        // Nine columns and five rows. The scroll pane spans columns 2 to 8 of the growing row 2,
        // and the three 100px columns 6, 7 and 8 of the 20px row 4 hold one button each.
        this.setLayout(new FormLayout(
                "5px,140px,5px,fill:1px:grow(1),5px,100px,100px,100px,5px",
                "5px," + "fill:1px:grow(1)," + "5px," + "20px,5px"));
        this.conn = conn;
        this.log = log;

        bNew.setMargin(new Insets(1, 1, 1, 1));
        bNew.setIcon(Config.icon_add);
        bEdit.setMargin(new Insets(1, 1, 1, 1));
        bEdit.setIcon(Config.icon_edit);
        bDel.setMargin(new Insets(1, 1, 1, 1));
        bDel.setIcon(Config.icon_remove);

        // The raw type code column stays in the model for the Edit handler but is shown at zero
        // width.
        column = jTable.getColumnModel().getColumn(6);
        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setPreferredWidth(0);

        jPInsert.add(jLN1);
        jPInsert.add(jTFN1);
        jPInsert.add(jLN2);
        jPInsert.add(jTFN2);
        jPInsert.add(jLN3);
        jPInsert.add(jTFN3);
        jPInsert.add(jLN4);
        jPInsert.add(jTFN4);
        jPInsert.add(jLN5);
        jPInsert.add(jCBtype);

        jText.setPreferredSize(new Dimension(0, 24));
        jText.setHorizontalAlignment(SwingConstants.CENTER);
        jText.setVerticalAlignment(SwingConstants.CENTER);

        jPAll.add(jText, BorderLayout.SOUTH);
        jPAll.add(jPInsert, BorderLayout.CENTER);

        // Clears the shared fields but leaves the combo box on whatever type was last selected,
        // then loops the dialog until it succeeds or is cancelled.
        bNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jTFN1.setText("");
                jTFN2.setText("");
                jTFN3.setText("");
                jTFN4.setText("");
                jText.setText("Создать новую карточку?");
                // The dialog reopens after a missing number or a failed INSERT, keeping what was
                // typed. It ends only on success, on No, or on closing the window.
                while (true) {
                    int i = JOptionPane.showConfirmDialog(null, jPAll,
                            "Создание карточки рабочего места",
                            JOptionPane.YES_NO_OPTION);
                    if (i == JOptionPane.YES_OPTION) {
                        // Only an empty place number is rejected here; the other fields may be
                        // empty.
                        if (jTFN1.getText().length() == 0) {
                            JOptionPane
                                    .showMessageDialog(null,
                                            "Не введен номер рабочего места.",
                                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                        } else {
                            try {
                                // Each text value is quoted through escapeSql. The type is written
                                // as the combo index. id_shop comes from the database function
                                // sf_get_cur_id_shop() rather than from this panel.
                                conn
                                        .Exec("INSERT INTO sd_placelist(id_shop,place,title,window_title,ip,typ) VALUES (sf_get_cur_id_shop(),'"
                                                + escapeSql(jTFN1.getText())
                                                + "','"
                                                + escapeSql(jTFN2.getText())
                                                + "','"
                                                + escapeSql(jTFN3.getText())
                                                + "','"
                                                + escapeSql(jTFN4.getText())
                                                + "',"
                                                + jCBtype.getSelectedIndex()
                                                + ");");
                                JOptionPane
                                        .showMessageDialog(null,
                                                "Карточка успешно создана.", "",
                                                JOptionPane.PLAIN_MESSAGE);
                                refresh();
                                break;
                            } catch (SQLException ee) {
                                // SQLSTATE 23505 is the standard code for a unique constraint
                                // violation. It gets a duplicate message and an operational log
                                // entry; other errors are shown and logged as errors.
                                if (ee.getSQLState().equals("23505")) {
                                    JOptionPane
                                            .showMessageDialog(
                                                    null,
                                                    "Данное рабочее место уже существует",
                                                    "Ошибка",
                                                    JOptionPane.ERROR_MESSAGE);
                                    log
                                            .writeOp("Данное рабочее место уже существует");
                                } else {
                                    JOptionPane.showMessageDialog(null, ee
                                            .getMessage(), "Ошибка",
                                            JOptionPane.ERROR_MESSAGE);
                                    log.writeErr(ee.getMessage());
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        });

        bEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Edit and Delete both need a selected row. The table allows only single
                // selection, so one row at most is involved.
                if (jTable.getSelectedRow() < 0) {
                    JOptionPane.showMessageDialog(null,
                            "Не выбрано рабочее место из списка.", "Ошибка",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    // Values are taken from the model by view row index. This works because the
                    // table has no sorter, so view and model rows match.
                    jTFN1.setText("" + model.getValueAt(jTable.getSelectedRow(),
                            1));
                    jTFN2.setText("" + model.getValueAt(jTable.getSelectedRow(),
                            2));
                    jTFN3.setText("" + model.getValueAt(jTable.getSelectedRow(),
                            3));
                    jTFN4.setText("" + model.getValueAt(jTable.getSelectedRow(),
                            4));
                    // Column 6 holds the typ text from the query, so it is parsed back into the
                    // combo index.
                    jCBtype.setSelectedIndex(Integer.valueOf((String) model
                            .getValueAt(jTable.getSelectedRow(), 6)));
                    jText.setText("Сохранить изменения?");
                    while (true) {
                        int i = JOptionPane.showConfirmDialog(null, jPAll,
                                "Изменение карточки рабочего места",
                                JOptionPane.YES_NO_OPTION);
                        if (i == JOptionPane.YES_OPTION) {
                            if (jTFN1.getText().length() == 0) {
                                JOptionPane
                                        .showMessageDialog(null,
                                                "Не введен номер рабочего места.",
                                                "Ошибка",
                                                JOptionPane.ERROR_MESSAGE);
                            } else {
                                try {
                                    // The WHERE clause uses the row's original id_shop and place
                                    // from the model, not the edited field. The model is unchanged
                                    // until refresh(), so a retry after an error still targets the
                                    // same row even if the place number was changed.
                                    conn
                                            .Exec("UPDATE sd_placelist SET place='"
                                                    + escapeSql(jTFN1.getText())
                                                    + "', title='"
                                                    + escapeSql(jTFN2.getText())
                                                    + "', window_title='"
                                                    + escapeSql(jTFN3.getText())
                                                    + "', ip='"
                                                    + escapeSql(jTFN4.getText())
                                                    + "', typ ="
                                                    + jCBtype
                                                            .getSelectedIndex()
                                                    + " WHERE id_shop="
                                                    + model
                                                            .getValueAt(
                                                                    jTable
                                                                            .getSelectedRow(),
                                                                    0)
                                                    + " AND place="
                                                    + model
                                                            .getValueAt(
                                                                    jTable
                                                                            .getSelectedRow(),
                                                                    1));
                                    JOptionPane
                                            .showMessageDialog(null,
                                                    "Карточка успешно изменена.",
                                                    "",
                                                    JOptionPane.PLAIN_MESSAGE);
                                    refresh();
                                    break;
                                } catch (SQLException ee) {
                                    // If the new place number collides with an existing one, the
                                    // unique violation lands here and the dialog reopens with the
                                    // typed values.
                                    if (ee.getSQLState().equals("23505")) {
                                        JOptionPane
                                                .showMessageDialog(
                                                        null,
                                                        "Данное рабочее место уже существует",
                                                        "Ошибка",
                                                        JOptionPane.ERROR_MESSAGE);
                                        log
                                                .writeOp("Данное рабочее место уже существует");
                                    } else {
                                        JOptionPane.showMessageDialog(null, ee
                                                .getMessage(), "Ошибка",
                                                JOptionPane.ERROR_MESSAGE);
                                        log.writeErr(ee.getMessage());
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        });

        bDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Unlike New and Edit, Delete asks once and does not loop. A failure is reported
                // and the table is left as it was.
                if (jTable.getSelectedRow() < 0) {
                    JOptionPane.showMessageDialog(null,
                            "Не выбрано рабочее место из списка.", "Ошибка",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    int i = JOptionPane
                            .showConfirmDialog(
                                    null,
                                    "Вы уверены, что хотите удалить рабочее место?",
                                    "Подтверждение", JOptionPane.YES_NO_OPTION);

                    if (i == JOptionPane.YES_OPTION) {
                        try {
                            // Both key values are model integers, so they are concatenated without
                            // quotes.
                            conn.Exec("DELETE FROM sd_placelist WHERE id_shop="
                                    + model.getValueAt(jTable.getSelectedRow(),
                                            0)
                                    + " AND  place="
                                    + model.getValueAt(jTable.getSelectedRow(),
                                            1) + ";");
                            JOptionPane.showMessageDialog(null,
                                    "Карточка успешно удалена.", "",
                                    JOptionPane.PLAIN_MESSAGE);
                            refresh();
                        } catch (SQLException ee) {
                            JOptionPane.showMessageDialog(null, ee.getMessage(),
                                    "Ошибка", JOptionPane.ERROR_MESSAGE);
                            log.writeErr(ee.getMessage());
                        }
                    }
                }
            }
        });

        // Single selection keeps getSelectedRow() unambiguous for the Edit and Delete handlers.
        jTable.setRowSelectionAllowed(true);
        jTable.getSelectionModel().setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);

        // Applies oLenColumn to view columns 0 to 4; this hides column 0, which holds id_shop.
        for (int i = 0; i < oLenColumn.length; i++) {
            vSetLenght(i);
        }

        add(jsp, new CellConstraints(2, 2, 7, 1, CellConstraints.FILL,
                CellConstraints.FILL));
        add(bNew, new CellConstraints(6, 4, 1, 1, CellConstraints.FILL,
                CellConstraints.FILL));
        add(bEdit, new CellConstraints(7, 4, 1, 1, CellConstraints.FILL,
                CellConstraints.FILL));
        add(bDel, new CellConstraints(8, 4, 1, 1, CellConstraints.FILL,
                CellConstraints.FILL));

        // Loads the initial rows once the table and listeners exist.
        refresh();
    }

    // Doubles single quotes so text can be placed inside an SQL string literal
    private static String escapeSql(String s) {
        return s.replace("'", "''");
    }

    /**
     * Rebuilds the table from scratch: it clears the selection, empties the model, and adds one
     * row per query result. The query is not filtered by shop, so rows of every id_shop are
     * listed, sorted by id_shop and then place.
     */
    private void refresh() {
        // Clearing the selection first keeps the selection from pointing at rows that are about to
        // be removed.
        jTable.clearSelection();
        // Rows are removed from index 0 until none remain; each removal shifts the rest down.
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
        try {
            rs = conn
                    .QueryAsk("SELECT id_shop, place, title, window_title, ip, typ FROM sd_placelist ORDER BY id_shop, place");
            while (rs.next()) {
                // The integer typ is looked up in the combo model to get its label.
                // DefaultComboBoxModel returns null for an index outside 0 to 6, which would leave
                // the label cell empty.
                String typ = (String) jCBtype.getModel().getElementAt(
                        rs.getInt(6));
                // The typ value goes in twice: as a label in column 5 and as text in hidden column
                // 6, which the Edit handler parses.
                model.addRow(new Object[]{rs.getInt(1),
                        rs.getInt(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), typ, rs.getString(6)});
            }
            // Sends an extra table-changed event after all rows are added, in addition to the
            // per-row events from addRow.
            model.newRowsAdded(new TableModelEvent(model));
        } catch (SQLException ee) {
            // A query failure is only logged. The table stays empty or holds whatever rows were
            // added before the error.
            log.writeErr(ee.getMessage());
        }
    }

    /**
     * Sets the width bounds of one view column from oLenColumn, so iNumber must be below
     * oLenColumn.length, which is 5.
     */
    private void vSetLenght(int iNumber) {
        column = jTable.getColumnModel().getColumn(iNumber);
        // A zero entry pins minimum, maximum and preferred width to 0, so the user cannot drag the
        // column open.
        if (oLenColumn[iNumber] == 0) {
            column.setMinWidth(0);
            column.setMaxWidth(0);
            column.setPreferredWidth(0);
        } else {
            // Any non-zero entry becomes the preferred width. The column can still be resized
            // between 15 pixels and no upper limit; for example, entry 60 gives place a starting
            // width of 60.
            column.setMaxWidth(Integer.MAX_VALUE);
            column.setMinWidth(15);
            column.setPreferredWidth(oLenColumn[iNumber]);
        }
    }
}
