/*
 * Shows the cash-register cards of all shops as a read-only table and lets the user create, change
 * and delete them through modal dialogs that reuse one shared form panel. The handlers never
 * update rows in sd_kassalist: each create, change or delete inserts a new row, and refresh keeps
 * only the newest row per shop, place and number by timebeg, hiding cards whose newest row is
 * marked deleted. Every successful action ends with refresh, which empties and refills the table
 * model. A hidden last column flags rows of the current shop, and change and delete are refused
 * for any other row.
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

/**
 * <p>Администрирование кассовых аппаратов</p>
 */
public class pKassa extends JPanel {
    private static final long serialVersionUID = 1L;
    public static String name = "Кассы";
    public static int rule = 7;
    private ConnectDB conn;
    /**
     * Shared by the create handler and refresh; it holds whichever query result was read last.
     */
    private ResultSet rs = null;
    LogWriter log;

    /**
     * Eight headers; the widths in oLenColumn and the column indexes 0 to 7 used by the handlers
     * and by refresh follow this order. The last column holds the boolean from refresh telling
     * whether the row belongs to the current shop, and the edit and delete handlers test it.
     */
    String[] columnNames = {"Идент.","Ном. раб. места","Ном. кассы",
                            "Модель","Номер произв.","Номер кассы",
                            "Дата регистрации",
                            "Редактировать"};



    /**
     * Starts with no rows; refresh fills the model.
     */
    Object[][] data = new Object[0][];

    private DefaultTableModel model = new DefaultTableModel(data, columnNames) {
      // No cell is ever editable in the table, so changes go only through the dialogs.
      public boolean isCellEditable(int x, int y) {
          return false;
      }
    };

    private JTable            jTable = new JTable(model);
    private JScrollPane       jsp = new JScrollPane(jTable);
    private TableColumn       column = null;
    /**
     * One width per column; 0 hides the column, so the date and the current-shop flag stay in the
     * model for the handlers but are not shown.
     */
    private int[]             oLenColumn = {50, 80,60,100,80,80,0,0};

    public JButton bNew = new JButton("Создать");
    public JButton bEdit = new JButton("Изменить");
    public JButton bDel = new JButton("Удалить");


    /**
     * Form fields in the order of table columns 1 to 6; the edit handler fills them from the
     * selected row and both dialogs read them back in the same order.
     */
    private myJTextField      jTFN1 = new myJTextField(5,1);
    private myJTextField      jTFN2 = new myJTextField(5,1);
    private myJTextField      jTFN3 = new myJTextField(99,0);
    private myJTextField      jTFN4 = new myJTextField(16,1);
    private myJTextField      jTFN5 = new myJTextField(16,1);
    private myJTextField      jTFN6 = new myJTextField(10,0);
    private JLabel            jLN1 = new JLabel("Номер рабочего места");
    private JLabel            jLN2 = new JLabel("Номер кассы");
    private JLabel            jLN3 = new JLabel("Модель");
    private JLabel            jLN4 = new JLabel("Номер производителя");
    private JLabel            jLN5 = new JLabel("Регистрационный номер");
    private JLabel            jLN6 = new JLabel("Дата регистрации (ДД/ММ/ГГГГ)");

    /**
     * Six rows of label and field pairs, filled row by row in the constructor.
     */
    private JPanel            jPInsert = new JPanel(new GridLayout(6,2));
    /**
     * This one panel is the message of both the create and the edit dialog, so the typed values
     * survive each reopening of the loop.
     */
    private JPanel            jPAll = new JPanel(new BorderLayout());
    private JLabel            jText = new JLabel(" ");


    int iUserNum = -1;

    public pKassa(ConnectDB conn, LogWriter log) {
        // Nine columns and five rows, with 5px gaps at the edges. The table sits at column 2 and
        // spans seven columns, through column 8, in row 2, which takes all spare height; the
        // buttons fill the three 100px columns 6 to 8 of the 20px row 4.
        this.setLayout(new FormLayout(
        "5px,140px,5px,fill:1px:grow(1),5px,100px,100px,100px,5px",
        "5px,fill:1px:grow(1),5px,20px,5px"));

        this.conn = conn;
        this.log = log;

        bNew.setMargin(new Insets(1, 1, 1, 1));
        
        bNew.setIcon(Config.icon_add);


        bEdit.setMargin(new Insets(1, 1, 1, 1));
        bEdit.setIcon(Config.icon_edit);
        
        bDel.setMargin(new Insets(1, 1, 1, 1));

        bDel.setIcon(Config.icon_remove);
        
        jPInsert.add(jLN1);jPInsert.add(jTFN1);
        jPInsert.add(jLN2);jPInsert.add(jTFN2);
        jPInsert.add(jLN3);jPInsert.add(jTFN3);
        jPInsert.add(jLN4);jPInsert.add(jTFN4);
        jPInsert.add(jLN5);jPInsert.add(jTFN5);
        jPInsert.add(jLN6);jPInsert.add(jTFN6);

        // Only the height counts here, since the south area of a BorderLayout is stretched to the
        // full width.
        jText.setPreferredSize(new Dimension(0,24));
        jText.setHorizontalAlignment(SwingConstants.CENTER);
        jText.setVerticalAlignment(SwingConstants.CENTER);
        
        jPAll.add(jText,BorderLayout.SOUTH);
        jPAll.add(jPInsert,BorderLayout.CENTER);

        bNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                
                // Cleared so a new card never starts with the values of an earlier edit.
                jTFN1.setText("");
                jTFN2.setText("");
                jTFN3.setText("");
                jTFN4.setText("");
                jTFN5.setText("");
                jTFN6.setText("");
                jText.setText("Создать новую карточку?");


                // The dialog reopens after any validation error or failed insert, keeping the
                // typed values. The loop ends only when the user declines or the insert succeeds.
                while (true){
                    if (JOptionPane.showConfirmDialog(null, jPAll,
                            "Создание карточки кассы", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) break;

                    // Only emptiness of the first five fields is checked; the date is optional and
                    // its format is left to to_date in the database. Each failed check shows a
                    // message and continue reopens the dialog.
                    if (jTFN1.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен номер рабочего места." , "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN2.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен номер кассы.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN3.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен производитель.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN4.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен номер производителя.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN5.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен регистрационный номер.", "Ошибка", JOptionPane.ERROR_MESSAGE);continue;}

                    // b starts true, so a place and number never seen before, or a failed query,
                    // counts as free. The loop keeps the deleted flag of the newest row for this
                    // shop, place and number, so false means a live card and the insert is
                    // refused.
                    boolean b = true;
                    try{
                        rs = conn.QueryAsk("SELECT deleted FROM sd_kassalist WHERE id_shop=sf_get_cur_id_shop()  AND place='"+sqlText(jTFN1.getText())+"' AND num='"+sqlText(jTFN2.getText())+"' ORDER BY timebeg DESC LIMIT 1");
                        while(rs.next()){
                            b = rs.getBoolean(1);
                        }
                    }catch(SQLException ex){
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                        log.writeErr(ex.getMessage());
                    }
                    if (b) {
                        try{
                            // An empty date is stored as NULL; otherwise it is parsed with the
                            // DD/MM/YYYY pattern shown in the label.
                            if (jTFN6.getText().length()==0){
                                conn.Exec("INSERT INTO sd_kassalist( id_shop, place, num, model, maker_num, reg_num, reg_date) VALUES (sf_get_cur_id_shop(),'"+sqlText(jTFN1.getText())+"','"+sqlText(jTFN2.getText())+"','"+sqlText(jTFN3.getText())+"','"+sqlText(jTFN4.getText())+"','"+sqlText(jTFN5.getText())+"',NULL);");
                            }else{
                                conn.Exec("INSERT INTO sd_kassalist(id_shop,place,num,model,maker_num,reg_num,reg_date) VALUES (sf_get_cur_id_shop(),'"+sqlText(jTFN1.getText())+"','"+sqlText(jTFN2.getText())+"','"+sqlText(jTFN3.getText())+"','"+sqlText(jTFN4.getText())+"','"+sqlText(jTFN5.getText())+"',to_date('"+sqlText(jTFN6.getText())+"','DD/MM/YYYY'));");
                            }
                            JOptionPane.showMessageDialog(null, "Карточка успешно создана.", "", JOptionPane.PLAIN_MESSAGE);
                            refresh();
                            break;
                        }catch (SQLException ex){
                            // SQLSTATE 23505 is a unique-constraint violation; it gets the same
                            // message as the pre-check and is logged as an operation, not an
                            // error.
                            if (ex.getSQLState().equals("23505")){
                                JOptionPane.showMessageDialog(null, "Данная касса уже существует", "Ошибка", JOptionPane.ERROR_MESSAGE);
                                log.writeOp("Данная касса уже существует");
                            }else{
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                log.writeErr(ex.getMessage());
                            }
                        }
                    }else{
                        JOptionPane.showMessageDialog(null, "Данная касса уже существует", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        log.writeOp("Данная касса уже существует");
                    }
                }
            }
        });

        bEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (jTable.getSelectedRow()<0){
                    JOptionPane.showMessageDialog(null, "Не выбрана касса из списка.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Column 7 is the current-shop flag loaded by refresh; its Boolean is compared
                // through its text form.
                if (!model.getValueAt(jTable.getSelectedRow(),7).toString().equals("true")){
                    JOptionPane.showMessageDialog(null, "Разрешено редактировать только локальные кассы. Измените справочник на АЗС.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Numbers become decimal text; a NULL date arrives as an empty string from
                // refresh, so it comes back empty and is saved again as NULL.
                jTFN1.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),1)));
                jTFN2.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),2)));
                jTFN3.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),3)));
                jTFN4.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),4)));
                jTFN5.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),5)));
                jTFN6.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),6)));
                jText.setText("Сохранить изменения?");
                
                while(true){
                    if (JOptionPane.showConfirmDialog(null, jPAll,
                            "Изменение карточки кассы", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) break;

                    
                    if (jTFN1.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен номер рабочего места." , "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN2.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен номер кассы.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN3.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен производитель.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN4.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен номер производителя.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    if (jTFN5.getText().length()==0) {JOptionPane.showMessageDialog(null, "Не введен регистрационный номер.", "Ошибка", JOptionPane.ERROR_MESSAGE); continue;}
                    

                    // Saving inserts a new version row instead of updating; refresh then shows it
                    // as the newest row for its shop, place and number. Unlike create, no
                    // duplicate pre-check runs here, so only the database's 23505 error reports a
                    // clash.
                    try{
                        if (jTFN6.getText().length()==0){
                            conn.Exec("INSERT INTO sd_kassalist( id_shop, place, num, model, maker_num, reg_num, reg_date) VALUES (sf_get_cur_id_shop(),'"+sqlText(jTFN1.getText())+"','"+sqlText(jTFN2.getText())+"','"+sqlText(jTFN3.getText())+"','"+sqlText(jTFN4.getText())+"','"+sqlText(jTFN5.getText())+"',NULL);");
                        }else{
                            conn.Exec("INSERT INTO sd_kassalist(id_shop,place,num,model,maker_num,reg_num,reg_date) VALUES (sf_get_cur_id_shop(),'"+sqlText(jTFN1.getText())+"','"+sqlText(jTFN2.getText())+"','"+sqlText(jTFN3.getText())+"','"+sqlText(jTFN4.getText())+"','"+sqlText(jTFN5.getText())+"',to_date('"+sqlText(jTFN6.getText())+"','DD/MM/YYYY'));");
                        }
                        JOptionPane.showMessageDialog(null, "Карточка успешно изменена.", "", JOptionPane.PLAIN_MESSAGE);
                        refresh();
                        break;
                    }catch (SQLException ex){
                        if (ex.getSQLState().equals("23505")){
                            JOptionPane.showMessageDialog(null, "Данная касса уже существует", "Ошибка", JOptionPane.ERROR_MESSAGE);
                            log.writeOp("Данная касса уже существует");
                        }else{
                            JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            log.writeErr(ex.getMessage());
                        }
                    }
                }
            }
        });
        bDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (jTable.getSelectedRow()<0){
                    JOptionPane.showMessageDialog(null, "Не выбрана касса из списка.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!model.getValueAt(jTable.getSelectedRow(),7).toString().equals("true")){
                    JOptionPane.showMessageDialog(null, "Разрешено редактировать только локальные кассы. Измените справочник на АЗС.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить кассу?",
                         "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    try{
                        // Copies the newest row of the selected card with deleted set to true, so
                        // after refresh the card disappears. The shop, place and number come from
                        // columns 0 to 2, which refresh loads as integers, so they are written
                        // without quotes.
                        conn.Exec("INSERT INTO sd_kassalist (id_shop, place, num, model, maker_num, reg_num, reg_date, deleted)  (SELECT id_shop, place, num, model, maker_num, reg_num, reg_date, true  FROM sd_kassalist WHERE id_shop="+model.getValueAt(jTable.getSelectedRow(),0)+" AND  place="+model.getValueAt(jTable.getSelectedRow(),1)+" AND  num="+model.getValueAt(jTable.getSelectedRow(),2)+" ORDER BY timebeg DESC LIMIT 1);");
                        JOptionPane.showMessageDialog(null, "Карточка успешно удалена.", "", JOptionPane.PLAIN_MESSAGE);
                        refresh();
                    }catch (SQLException ex){
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                        log.writeErr(ex.getMessage());
                    }
                }
            }
        });

        // Single selection, so getSelectedRow names the one row the edit and delete handlers act
        // on.
        jTable.setRowSelectionAllowed(true);
        jTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The width array must have as many entries as the table has columns, since getColumn(i)
        // is called for each index.
        for(int i = 0 ; i < oLenColumn.length ;++i){
            vSetLenght(i);
        }

        this.add(jsp,     new CellConstraints(2,  2,7,1,CellConstraints.FILL,  CellConstraints.FILL));

        this.add(bNew,    new CellConstraints(6,4,1,1,CellConstraints.FILL,  CellConstraints.FILL));
        this.add(bEdit,   new CellConstraints(7,4,1,1,CellConstraints.FILL,  CellConstraints.FILL));
        this.add(bDel,    new CellConstraints(8,4,1,1,CellConstraints.FILL,  CellConstraints.FILL));


        // Initial fill, so the table is loaded before the panel is first shown.
        refresh();
    }

    // Экранирование кавычек для строкового литерала SQL
    private static String sqlText(String s){
        // Doubles each single quote so the text stays inside a quoted SQL literal, for example a'b
        // becomes a''b.
        return s.replace("'", "''");
    }

    private void refresh() {
        // Selection is cleared first so no selected index points past the rows being removed.
        jTable.clearSelection();
        // Rows are removed from the top until the model is empty.
        while (model.getRowCount() > 0)
            model.removeRow(0);
        try{
            
            // The CTE computes the current shop once. row_number numbers the rows of each shop,
            // place and number from the newest timebeg; rn=1 keeps the newest, and deleted = false
            // then drops any card whose newest row is a deletion, e.g. a card with an old live row
            // and a newer deleted row is hidden. No shop filter is applied, so all shops are
            // listed, and the eighth column is true only for the current shop.
            rs = conn.QueryAsk("WITH A AS (SELECT sf_get_cur_id_shop() as idshop) SELECT id_shop, place,num,model,maker_num,reg_num, CASE WHEN reg_date IS NULL THEN '' ELSE to_char(reg_date,'DD/MM/YYYY') END, A.idshop=id_shop  FROM A,  (SELECT id_shop,place,num,model,maker_num,reg_num, reg_date, deleted, row_number() OVER (partition BY id_shop, place, num ORDER BY timebeg DESC) as rn  FROM sd_kassalist) as B WHERE rn=1 AND deleted = false ORDER BY id_shop,place,num");
            while (rs.next()) {
                // Value order and types match the eight headers; the date comes in as text already
                // formatted as DD/MM/YYYY or empty.
                model.addRow(new Object[] {rs.getInt(1),rs.getInt(2),rs.getInt(3),rs.getString(4),rs.getLong(5),rs.getLong(6),rs.getString(7),rs.getBoolean(8)});
            }
            model.newRowsAdded(new TableModelEvent(model));
        }catch (SQLException ex) {
            // On failure the error is only logged and the table stays empty, since its rows were
            // removed before the query.
            log.writeErr(ex.getMessage());
        }
    }

    /**
     * Applies the width from oLenColumn to column i.
     */
    private void vSetLenght(int i){
        column = jTable.getColumnModel().getColumn(i);
        // Pinning minimum, maximum and preferred width to 0 keeps the column hidden even if the
        // user drags the header borders.
        if (oLenColumn[i]==0){
            column.setMinWidth(0);
            column.setMaxWidth(0);
            column.setPreferredWidth(0);
        }else{
            // The maximum is raised first because TableColumn clamps the minimum and preferred
            // widths to the current maximum, which could be 0.
            column.setMaxWidth(Integer.MAX_VALUE);
            column.setMinWidth(15);
            column.setPreferredWidth(oLenColumn[i]);
        }
    }

}
