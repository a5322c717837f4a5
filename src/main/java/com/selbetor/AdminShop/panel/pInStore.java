/*
 * Lists the current shop's warehouse records from gd_instore in a read-only table and lets the
 * user create, edit and delete them through one shared form panel (jPAll) shown inside yes/no
 * dialogs. Selecting a row runs refresh_info, which fills the lower text area with the desks and
 * user groups linked to that warehouse. A right-click popup adds or removes those links in
 * gd_instore_desk and gd_instore_group and then reruns refresh_info. All database work goes
 * through the shared ConnectDB, and every query result lands in the single rs field, which each
 * reader overwrites. The constructor builds the layout, wires every listener and ends with
 * refresh() to load the table.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class pInStore extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Public static title and number; no code in this class reads either of them.
     */
    public static String   name = "Склады";
    public static int      rule = 29;

    private ConnectDB      conn;
    /**
     * Shared by refresh, refresh_info and refresh_group; each call replaces the previous result
     * set rather than keeping its own.
     */
    private ResultSet      rs   = null;
    LogWriter              log;

    /**
     * Header order must match the value order refresh adds per row: integer id, title text,
     * activity label.
     */
    String[]               columnNames = { "Идент.", "Наименование", "Активность" };

    Object[][]             data        = new Object[][] {};

    /**
     * Cells are never editable in place, so the table changes only when refresh rebuilds it from
     * the database.
     */
    private DefaultTableModel model       = new DefaultTableModel(data, columnNames) {
                                              // Запрещаем редактировать
                                              @Override
                                              public boolean isCellEditable(int row, int column) {
                                                  return false;
                                              }
                                          };
    private JTable         jTable      = new JTable(model);
    private JScrollPane    jsp         = new JScrollPane(jTable);
    private TableColumn    column      = null;
    // ширина колонок
    private int[]          oLenColumn  = { 50, 180, 50 };

    public JButton         bNew        = new JButton("Создать");
    public JButton         bEdit       = new JButton("Изменить");
    public JButton         bDel        = new JButton("Удалить");

    private myJTextField   jTFN        = new myJTextField(2, 1);
    private myJTextField   jTFN1       = new myJTextField(1024, 0);
    /**
     * Item index doubles as the stored value: index 0 is "Не активный", index 1 is "Активный", and
     * the index is written straight into the showing column.
     */
    private JComboBox      jCBEnable   = new JComboBox();
    
    private JLabel         jLN         = new JLabel("Уникальный идентификатор склада");
    private JLabel         jLN1        = new JLabel("Наименование");
    private JLabel         jLN2        = new JLabel("Активность");

    /**
     * Three label/field rows; jPAll wraps this grid with the jText status line and is passed as
     * the message of the create and edit confirm dialogs.
     */
    private JPanel         jPInsert    = new JPanel(new GridLayout(3, 2));

    private JPanel         jPAll       = new JPanel(new BorderLayout());
    private JLabel         jText       = new JLabel(" ");
    
    /**
     * Read-only area that refresh_info fills with the links of the selected warehouse.
     */
    private JTextArea      JTOut       = new JTextArea();
    private JScrollPane    jInputT     = new JScrollPane(this.JTOut);
    
    int                    iUserNum    = -1;
    
    /**
     * Right-click menu for the selected warehouse's desk and group links; its four items are added
     * and wired in the constructor.
     */
    private JPopupMenu     jpopup      = new JPopupMenu();
    private JMenuItem      msetdesk    = new JMenuItem("Установить кассу");
    private JMenuItem      mdeldesk    = new JMenuItem("Удалить кассу");
    private JMenuItem      msetuser    = new JMenuItem("Установить группу товароведа");
    private JMenuItem      mdeluser    = new JMenuItem("Удалить группу товароведа");

    /**
     * Dialog content for the desk-number prompt; jPIntUser below plays the same role for choosing
     * a user group.
     */
    private JPanel         jPIntCount  = new JPanel(new BorderLayout());
    private JLabel         LInCount    = new JLabel("Введите номер рабочего места: ");
    private JTextField     TFInCount   = new JTextField();
    
    private JPanel         jPIntUser  = new JPanel(new BorderLayout());
    private JLabel         LInUser    = new JLabel("Выберите группу пользователей: ");
    private JComboBox      jCBUser    = new JComboBox();

    public pInStore(ConnectDB conn, LogWriter log) {
        // Column 2 is the 140px gutter, column 4 grows, and columns 6 to 8 hold the three 100px
        // buttons; rows 2 and 4 share the spare height between the table and the info area, and
        // row 6 is the 20px button row.
        this.setLayout(new FormLayout("5px,140px,5px,fill:1px:grow(1),5px,100px,100px,100px,5px",
                "5px,fill:1px:grow(1),5px,fill:1px:grow(1),5px,20px,5px"));

        this.conn = conn;
        this.log = log;

        bNew.setMargin(new Insets(1, 1, 1, 1));
        bNew.setIcon(Config.icon_add);

        bEdit.setMargin(new Insets(1, 1, 1, 1));
        bEdit.setIcon(Config.icon_edit);

        bDel.setMargin(new Insets(1, 1, 1, 1));
        bDel.setIcon(Config.icon_remove);

        jPInsert.add(jLN);
        jPInsert.add(jTFN);
        jPInsert.add(jLN1);
        jPInsert.add(jTFN1);
        jPInsert.add(jLN2);
        jPInsert.add(jCBEnable);

        jText.setPreferredSize(new Dimension(0, 24));
        jText.setHorizontalAlignment(SwingConstants.CENTER);
        jText.setVerticalAlignment(SwingConstants.CENTER);

        jPAll.add(jText, BorderLayout.SOUTH);
        jPAll.add(jPInsert, BorderLayout.CENTER);

        // обрабатываем кнопку создать
        bNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Clears the form and defaults activity to index 1 ("Активный") so every new card
                // starts from the same state.
                jTFN.setText("");
                jTFN1.setText("");
                jCBEnable.setSelectedIndex(1);
                jText.setText("Создать новую карточку?");

                // Each YES validates the form; on a failed check or a database error the dialog
                // opens again with the typed values kept, and the loop ends only on success
                // (return) or when the user answers NO or closes it.
                while (JOptionPane.showConfirmDialog(null, jPAll, "Создание карточки склада",
                                             JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    if (jTFN.getText().length() == 0)
                    {
                        JOptionPane.showMessageDialog(null, "Не введен идентификатор.", "Ошибка",
                                JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        if (jTFN1.getText().length() == 0)
                        {
                            JOptionPane.showMessageDialog(null, "Не введено наименование.", "Ошибка",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else
                        {
                            // Apostrophes are doubled so text such as O'Neil becomes 'O''Neil'
                            // inside the literal; id_shop comes from the database function, and
                            // the activity index goes in as the quoted string '0' or '1'.
                            try {
                                // апострофы в тексте удваиваем для SQL-литерала
                                conn.Exec("INSERT INTO gd_instore( id, id_shop, title, showing) VALUES ('" + jTFN.getText().replace("'", "''") + "', sf_get_cur_id_shop(),'"
                                        + jTFN1.getText().replace("'", "''") + "', '" + jCBEnable.getSelectedIndex() + "');");

                                JOptionPane.showMessageDialog(null, "Карточка успешно создана.", "",
                                JOptionPane.PLAIN_MESSAGE);

                                refresh(); // обновляем список
                                return;
                            }
                            // ошибка неверные данные
                            catch (SQLException ex) {
                                // SQLState 23505 is the standard unique-violation code, reported
                                // here as a warehouse that already exists and logged as an
                                // operation note rather than an error.
                                if (ex.getSQLState().equals("23505")) // уже такой код есть
                                {
                                    JOptionPane.showMessageDialog(null, "Данный склад уже существует",
                                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                                    log.writeOp("Данный склад уже существует");
                                }
                                else {
                                    JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка",
                                            JOptionPane.ERROR_MESSAGE);
                                    log.writeErr(ex.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        });

        // редактируем карточку склада
        bEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The edit needs a selected row, since both the prefill and the WHERE clause read
                // from it.
                if (jTable.getSelectedRow() < 0)
                {
                    JOptionPane.showMessageDialog(null, "Не выбрана касса из списка.", "Ошибка",
                            JOptionPane.ERROR_MESSAGE);
                }
                else {
                    // Prefills the form from the selected row; the activity index is chosen from
                    // the label text in column 2.
                    jTFN.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(), 0)));
                    jTFN1.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(), 1)));
                    jCBEnable.setSelectedIndex((model.getValueAt(jTable.getSelectedRow(), 2) == "Активный") ? 1: 0);

                    jText.setText("Сохранить изменения?");
                    while (JOptionPane.showConfirmDialog(null, jPAll, "Изменение карточки склада",
                                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    {
                        if (jTFN.getText().length() == 0)
                        {
                            JOptionPane.showMessageDialog(null, "Не введен идентификатор.", "Ошибка",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        else
                        {
                            if (jTFN1.getText().length() == 0)
                            {
                                JOptionPane.showMessageDialog(null, "Не введено наименование.", "Ошибка",
                                                    JOptionPane.ERROR_MESSAGE);
                                    }
                            else {
                                try {
                                    // The id itself may be changed: SET writes the new id, while
                                    // WHERE matches the old id still shown in the model, inserted
                                    // unquoted because refresh stores it as an integer.
                                    conn.Exec("UPDATE gd_instore SET " + "id='" + jTFN.getText().replace("'", "''")
                                            + "', " + "title='" + jTFN1.getText().replace("'", "''") + "', "
                                            + "showing='" + jCBEnable.getSelectedIndex()
                                            + "' " + "WHERE id="
                                            + model.getValueAt(jTable.getSelectedRow(), 0)
                                            + " AND id_shop=sf_get_cur_id_shop();");

                                    JOptionPane.showMessageDialog(null,
                                            "Карточка успешно изменена.", "",
                                            JOptionPane.PLAIN_MESSAGE);

                                    refresh(); // обновляем список
                                    return;
                                }
                                // ошибка неверные данные
                                catch (SQLException ex) {
                                    if (ex.getSQLState().equals("23505")) // уже такой код есть
                                    {
                                        JOptionPane.showMessageDialog(null,
                                                "Данный склад уже существует", "Ошибка",
                                                JOptionPane.ERROR_MESSAGE);
                                        log.writeOp("Данный склад уже существует");
                                    } else {
                                        JOptionPane.showMessageDialog(null, ex.getMessage(),
                                                "Ошибка", JOptionPane.ERROR_MESSAGE);
                                        log.writeErr(ex.getMessage());
                                    }
                                }
                            }
                        }
                    }

                }
            }
        });

        // удаляем карточку склада
        bDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Deletion needs a selected row and a second confirmation; NO leaves everything
                // unchanged.
                if (jTable.getSelectedRow() < 0)
                {
                    JOptionPane.showMessageDialog(null, "Не выбран склад из списка.", "Ошибка",
                            JOptionPane.ERROR_MESSAGE);
                }
                else {
                    if (JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить склад?", "Подтверждение",
                                              JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    {
                        try {
                            // The shop condition limits the delete to the current shop's row with
                            // the selected id.
                            conn.Exec("DELETE FROM gd_instore WHERE id="
                                    + model.getValueAt(jTable.getSelectedRow(), 0)
                                    + " AND id_shop=sf_get_cur_id_shop();");
                        
                            JOptionPane.showMessageDialog(null, "Карточка успешно удалена.",
                                                  "", JOptionPane.PLAIN_MESSAGE);
                        
                            // refresh also clears the selection, so the removed row can no longer
                            // be used by later actions.
                            refresh(); // обновляем список
                        }
                        // ошибка неверные данные
                        catch (SQLException ex) {
                            JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка",
                                                  JOptionPane.ERROR_MESSAGE);
                            log.writeErr(ex.getMessage());
                        }
                    }

                }
            }
        });

        // запрещаем выбирать сразу несколько строк
        jTable.setRowSelectionAllowed(true);
        // With single selection, getSelectedRow names the one row every handler acts on.
        jTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // ставим нужную длинну столбцам, минимальная 15
        for (int i = 0; i < oLenColumn.length; i++)
            vSetLenght(i);

        // добавляем значения для box активности
        jCBEnable.addItem("Не активный");
        jCBEnable.addItem("Активный");
        jCBEnable.setSelectedIndex(1);

        // Disabled so the user cannot type into it; the black disabled colour keeps the text
        // readable on the grey background.
        this.JTOut.setEnabled(false);
        this.JTOut.setDisabledTextColor(Color.BLACK);
        this.JTOut.setBackground(new Color(231, 231, 231));

        // Long desk lists scroll sideways; there is never a vertical bar.
        this.jInputT.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        this.jInputT.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        // ================ работа с выбранным складом =========================
        jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // все остальное игнорируем, оставляем только срабатывание по
                // отпусканию мыши.
                // так же пропускаем, если выбрана не существующая строка
                if (event.getValueIsAdjusting() || jTable.getSelectedRow() <= -1)
                    return;
                
                refresh_info();
            }
        });
        
        jpopup.add(msetdesk);
        msetdesk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TFInCount.setText("");             
                // The insert runs only when func.StrToInt yields a value above zero; otherwise the
                // dialog closes with no change and no message.
                if ( JOptionPane.showConfirmDialog(null, jPIntCount, "Введите номер рабочего места", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    if ( func.StrToInt(TFInCount.getText()) > 0 )
                    {
                        try {
                            conn.Exec("INSERT INTO gd_instore_desk ( id_instore, id_desk) " +
                                        "VALUES ("+model.getValueAt(jTable.getSelectedRow(), 0) + ", " + func.StrToInt(TFInCount.getText()) + ");");
                        }
                        // ошибка неверные данные
                        catch (SQLException ex) {
                            // Every SQLException here is reported as a desk already linked to this
                            // warehouse, and nothing is logged.
                            JOptionPane.showMessageDialog(null, "Рабочее место уже установлено для данного склада.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        }
                        
                        // Runs after both success and failure so the text area matches the
                        // database.
                        refresh_info();
                    }
                }
            }
        });

        jpopup.add(mdeldesk);
        mdeldesk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TFInCount.setText("");             
                if ( JOptionPane.showConfirmDialog(null, jPIntCount, "Введите номер рабочего места", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    if ( func.StrToInt(TFInCount.getText()) > 0 )
                    {
                        try {
                            // Removes the link for that desk and warehouse only; a desk that was
                            // never linked deletes nothing and raises no error.
                            conn.Exec("DELETE FROM gd_instore_desk WHERE id_desk="+
                                      func.StrToInt(TFInCount.getText()) +" AND id_instore=" + model.getValueAt(jTable.getSelectedRow(), 0) + ";");
                        }
                        // ошибка неверные данные
                        catch (SQLException ex) {
                            JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            log.writeErr(ex.getMessage());
                        }
                        refresh_info();
                    }
                }
            }
        });

        jpopup.add(msetuser);
        msetuser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The group list is reloaded before each prompt so it reflects the current
                // database; an empty list leaves the selection null, and the insert is skipped.
                refresh_group();
                if ( JOptionPane.showConfirmDialog(null, jPIntUser, "Введите номер рабочего места", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && jCBUser.getSelectedItem() != null)
                {
                    try {
                        // The subquery turns the chosen title into the group id within the current
                        // shop, with apostrophes doubled as in the create form.
                        conn.Exec("INSERT INTO gd_instore_group ( id_group_user, id_instore) " +
                                "VALUES ((SELECT id FROM sd_group_user WHERE id_shop = sf_get_cur_id_shop() AND title = '" +
                                jCBUser.getSelectedItem().toString().replace("'", "''") + "' ), " + model.getValueAt(jTable.getSelectedRow(), 0) + ");");
                    }
                    // ошибка неверные данные
                    catch (SQLException ex) {
                        // A unique violation means the group is already linked and is silently
                        // ignored; any other error is shown and logged.
                        if (!ex.getSQLState().equals("23505")) {
                            JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            log.writeErr(ex.getMessage());
                        }
                    }
                    refresh_info();
                }                   
            }
        });
        
        jpopup.add(mdeluser);
        mdeluser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh_group();
                if ( JOptionPane.showConfirmDialog(null, jPIntUser, "Введите номер рабочего места", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && jCBUser.getSelectedItem() != null)
                {
                    try {
                        // Deletes the link by shop, group id looked up by title, and warehouse;
                        // here the warehouse id is quoted, unlike in the insert.
                        conn.Exec("DELETE FROM gd_instore_group WHERE id_shop=sf_get_cur_id_shop() " + 
                                    "AND id_group_user=(SELECT id FROM sd_group_user WHERE id_shop = sf_get_cur_id_shop() AND title = '" +
                                    jCBUser.getSelectedItem().toString().replace("'", "''") + "') AND id_instore= '" + model.getValueAt(jTable.getSelectedRow(), 0) + "';");
                    }
                    // ошибка неверные данные
                    catch (SQLException ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                        log.writeErr(ex.getMessage());
                    }
                    
                    refresh_info();
                }                   
            }
        });

        // Any button other than the left one first selects the row under the pointer, then opens
        // the popup there, so the popup actions work on that row.
        jTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1 && e.getID() == MouseEvent.MOUSE_PRESSED) {
                    // The row is found by dividing the pointer's y by the fixed row height: y = 37
                    // with 16px rows gives row 2.
                    int row = e.getY() / jTable.getRowHeight();
                    // Changing the selection fires the listener above, so the info area shows this
                    // row before the menu appears.
                    jTable.setRowSelectionInterval(row, row);

                    jpopup.show(jTable, e.getX(), e.getY());
                }
            }
        });

        jPIntCount.add(LInCount, BorderLayout.NORTH);
        jPIntCount.add(TFInCount, BorderLayout.CENTER);
        
        jPIntUser.add(LInUser, BorderLayout.NORTH);
        jPIntUser.add(jCBUser, BorderLayout.CENTER);
        
        // создаем содержимое
        this.add(jsp, new CellConstraints(2, 2, 7, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bNew, new CellConstraints(6, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bEdit, new CellConstraints(7, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bDel, new CellConstraints(8, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

        this.add(jInputT, new CellConstraints(2, 4, 7, 1, CellConstraints.FILL, CellConstraints.FILL));

        // Initial load; the table stays empty until this runs.
        refresh(); // перечитываем БД
    }
    
    /**
     * Rebuilds the table for the current shop, ordered by id, turning the boolean showing column
     * into the two labels used by the activity combo.
     */
    private void refresh() {
        // Selection is cleared before rows are removed so no handler acts on a row that is about
        // to disappear.
        jTable.clearSelection();

        // очищаем старую таблицу
        while (this.model.getRowCount() > 0)
            this.model.removeRow(0);

        try {
            // On an SQLException the error is only logged, leaving the table empty or holding the
            // rows read before the failure.
            this.rs = conn.QueryAsk("SELECT id, title, showing FROM gd_instore WHERE id_shop=sf_get_cur_id_shop() ORDER BY id");

            // по всему набору вывод
            while (this.rs.next())
                this.model.addRow(new Object[] {
                                rs.getInt(1),
                                rs.getString(2),
                                rs.getBoolean(3) ? "Активный"
                                                : "Не активный"
                });

            // фиряем событие что данные обновились
            this.model.newRowsAdded(new TableModelEvent(this.model));

        }
        catch (SQLException e) {
            this.log.writeErr(e.getMessage());
        }
    }

    // установить минимальную длинну колонки
    private void vSetLenght(int i) {
        // An entry of 0 pins minimum, maximum and preferred width to zero, hiding the column;
        // otherwise the column can resize from 15px upward, with the array value as its starting
        // width, for example 180px for the title.
        this.column = this.jTable.getColumnModel().getColumn(i);
        if (this.oLenColumn[i] == 0)
        {
            this.column.setMaxWidth(0);
            this.column.setMinWidth(0);
            this.column.setPreferredWidth(0);
        }
        else
        {
            this.column.setMaxWidth(Integer.MAX_VALUE);
            this.column.setMinWidth(15);
            this.column.setPreferredWidth(this.oLenColumn[i]);
        }
    }

    /**
     * Builds the info text for the selected row in two sections: desk numbers joined by commas on
     * the first line, then one indented group title per line. For desks 3 and 7 and one group, the
     * result is the desk header followed by "3, 7", then the group header and that title on its
     * own line.
     */
    private void refresh_info()
    {
         // Tracks whether a separator is needed, so the list reads "3, 7" with no leading comma.
         boolean first = true;              
         
         JTOut.setText("Список допустимых касс: ");
         try {
             // The warehouse id comes from the selected row, so a row must be selected; the
             // selection listener and the right-click handler both make sure one is.
             rs = conn.QueryAsk("SELECT id_desk FROM gd_instore_desk WHERE id_instore="+
                                         model.getValueAt(jTable.getSelectedRow(), 0).toString() + " ORDER BY id_desk;");

                 while (rs.next()) {
                     if (!first)
                         JTOut.setText(JTOut.getText() + ", ");
                     
                     JTOut.setText(JTOut.getText() + rs.getString(1));
                     first = false;
                 }
             }
             catch (SQLException e1) {
                 // A failed desk query is only logged; the group section below is still appended.
                 this.log.writeErr(e1.getMessage());
                }

             JTOut.setText(JTOut.getText() + "\nСписок допустимых групп товароведов:");
             try {
                 // Joins links to group titles, limited to the current shop on both tables, so
                 // only the titles of this warehouse's groups are listed.
                 rs = conn.QueryAsk("SELECT sd_group_user.title FROM gd_instore_group, sd_group_user " + 
                                     "WHERE gd_instore_group.id_instore="+
                                     model.getValueAt(jTable.getSelectedRow(), 0).toString() + " AND "+
                                     "gd_instore_group.id_shop=sf_get_cur_id_shop() AND "+
                                     "sd_group_user.id_shop=gd_instore_group.id_shop AND "+
                                     "sd_group_user.id=gd_instore_group.id_group_user;");

                     while (rs.next())
                         JTOut.setText(JTOut.getText() + "\n     " +rs.getString(1));
                 }
                 catch (SQLException e1) {
                     this.log.writeErr(e1.getMessage());
                    }
             // Moving the caret to the start scrolls the area back to the beginning of the rebuilt
             // text.
             JTOut.setCaretPosition(0);
        
        }
    
    /**
     * Refills the group combo with the current shop's group titles in id order; the popup handlers
     * use the chosen title to look up the group id.
     */
    private void refresh_group()
    {
        jCBUser.removeAllItems();
        try {
            rs = conn.QueryAsk("SELECT title FROM sd_group_user WHERE id_shop=sf_get_cur_id_shop() ORDER BY id;");
          while(rs.next())
            jCBUser.addItem(rs.getString(1));
            } 
        catch (SQLException e){
            // On failure the combo stays empty, so the calling handler skips its insert or delete
            // because the selection is null.
            this.log.writeErr(e.getMessage());
            }
        }
    
}
