/*
 * Swing admin panel for groups of shops stored in a database. A list on the left shows group
 * titles, the upper table shows shops with a per-group checkbox, and the lower table shows rules
 * with on/off checkboxes. Selecting a title runs refreshtype and then refreshOne, which refill
 * both tables from stored functions keyed by that title. refreshtype must run first because it
 * sets bHide, which refreshOne reads to decide which shop rows are locked. Each checkbox column
 * has a hidden copy of the loaded value: Cancel restores edits from it and Ok sends only the rows
 * that differ from it.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

public class pGroupShop extends JPanel {
	private static final long serialVersionUID = 1L;
public static String name = "Список групп АЗС";
public static int rule = 26;
private ConnectDB conn;
/**
 * Shared by every query in the panel; each reload overwrites it.
 */
private ResultSet rs = null;
LogWriter log;
/**
 * Holds group titles only; every database call below identifies a group by its title string.
 */
private DefaultListModel listModel = new DefaultListModel(); 
private JList list = new JList(listModel);
private JScrollPane jsp = new JScrollPane(list);
public JButton bNew = new JButton("Создать");
public JButton bEdit = new JButton("Изменить");
public JButton bDel = new JButton("Удалить");
public JButton bOk = new JButton("Применить");
public JButton bCancel = new JButton("Сбросить");
/**
 * Columns 0, 3 and 4 are hidden by oLenColumn. Column 3 keeps the checkbox value as loaded, so
 * edits in column 2 can be detected and undone. Column 4 holds "1" when the row's checkbox is
 * locked.
 */
private Object[] columnNames = {"Идентификатор","АЗС","Использовать","Контроль", "блок"};
private Object[][] rowData = new Object[][]{ };
private DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
	public boolean isCellEditable(int row, int column) {
			// Column 2 turns read-only for rows whose hidden column 4 holds the string "1";
			// refreshOne stores "1" there only while bHide is set.
			if(column==0 || column==1 || (column==2 && model.getValueAt(row, 4).equals("1"))){	
				return false;
			}else{
				return true;
			}
	}
	public Class getColumnClass(int column) { 
		switch (column) { 
			case 0:    return Integer.class; 
			case 1:   return String.class;  
			case 2:   return boolean.class;
			default:    return Object.class; 
		} 
	  } 
	};
public JTable tbl = new JTable(model)
{
	// When the column has no explicit editor, the default editor is picked by the class of the
	// actual cell value rather than getColumnClass, so Boolean cells get a checkbox and String
	// cells get a text editor.
	public TableCellEditor getCellEditor(int row, int column)
	{
	  TableCellEditor cellEditor = getColumnModel().getColumn(column).getCellEditor();
	  if (cellEditor == null)
	  {
		  cellEditor = getDefaultEditor(getModel().getValueAt(row, column).getClass());
	  }
	  return cellEditor;
	}
	// The background is reset to white first because renderer components are reused between cells,
	// so a locked row's gray would otherwise carry over to later cells.
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer( renderer, row, column );
		component.setBackground(Color.white);
		if (column == 2 && model.getValueAt(row, 4).equals("1")) {
			component.setBackground(Color.lightGray);
		}
		return component;
	}
	// Renderers are chosen the same way as editors, by the runtime class of the cell value.
	public TableCellRenderer getCellRenderer(int row, int column)
	{
	  TableCellRenderer cellRenderer = getColumnModel().getColumn(column).getCellRenderer();
	  if (cellRenderer == null)
	  {
		  cellRenderer = getDefaultRenderer(getModel().getValueAt(row, column).getClass());
	  }
	  return cellRenderer;
	}
};
public JScrollPane jsp2 = new JScrollPane(tbl);
/**
 * Mirrors the shop table: column 2 is the editable switch, column 3 its loaded copy, and column 0
 * the rule id that Ok collects into the access array.
 */
private Object[] columnNames2 = {"Идентификатор", "Применение", "Использовать", "Контроль"};
private Object[][] rowData2 = new Object[][]{ };
private DefaultTableModel model2 = new DefaultTableModel(rowData2, columnNames2) {
	public boolean isCellEditable(int row, int column) {
			if(column==0 || column==1){
				return false;
			}else{
				return true;
			}
	}
	public Class getColumnClass(int column) { 
		switch (column) { 
			case 0:    return Integer.class; 
			case 1:   return Boolean.class;  
			default:    return Object.class; 
		} 
	  } 
	};
public JTable tbl2 = new JTable(model2)
{
	public TableCellEditor getCellEditor(int row, int column)
	{
	  TableCellEditor cellEditor = getColumnModel().getColumn(column).getCellEditor();
	  if (cellEditor == null)
	  {
		  cellEditor = getDefaultEditor(getModel().getValueAt(row, column).getClass());
	  }
	  return cellEditor;
	}
	public TableCellRenderer getCellRenderer(int row, int column)
	{
	  TableCellRenderer cellRenderer = getColumnModel().getColumn(column).getCellRenderer();
	  if (cellRenderer == null)
	  {
		  cellRenderer = getDefaultRenderer(getModel().getValueAt(row, column).getClass());
	  }
	  return cellRenderer;
	}
};
/**
 * Set by refreshtype when rule 1 is enabled for the selected group, then read by refreshOne to
 * fill the lock column.
 */
private boolean bHide = false;
public JScrollPane jsp3 = new JScrollPane(tbl2);

int iUserNum = -1;
private TableColumn column = null;
/**
 * Widths by column index, shared by both tables. A 0 hides the column, so columns 0, 3 and 4 of
 * tbl and 0 and 3 of tbl2 are invisible, the title column gets 400 and the checkbox column 100.
 */
private int[] oLenColumn={0,400,100,0,0};
private JPanel jPIntName = new JPanel(new BorderLayout());
private JLabel LInName = new JLabel("Введите наименование:");
private JTextField TFInName = new myJTextField(40, 0);
private ActionListener al;
private Timer timer;
  public pGroupShop(ConnectDB conn1, LogWriter log1)
  {
	  // Eight columns and nine rows; the 5px tracks are gaps, the two grow rows take the two
	  // tables, and the two 20px rows hold the button rows.
	  super(new FormLayout(
		  
		  "5px,fill:10px:grow(1),5px,fill:0px:grow(1),100px,100px,100px,5px",//1,2,3,4,5,6,7,8
          "5px,fill:1px:grow(1),5px,fill:1px:grow(1),5px,20px,5px,20px,5px"));//1,2,3,4,5,6,7,8,9
	  conn = conn1;
	  log = log1;
	  
	  bNew.setMargin(new Insets(1,1,1,1));
	   bNew.setIcon(Config.icon_add);
	   bEdit.setMargin(new Insets(1,1,1,1));
	   bEdit.setIcon(Config.icon_edit);
	   bDel.setMargin(new Insets(1,1,1,1));
	   bDel.setIcon(Config.icon_remove);
	   bOk.setMargin(new Insets(1,1,1,1));
	   bOk.setIcon(Config.icon_ok);
	   bCancel.setMargin(new Insets(1,1,1,1));
	   bCancel.setIcon(Config.icon_cancel);
	   
	   jPIntName.add(LInName, BorderLayout.NORTH);
	   jPIntName.add(TFInName, BorderLayout.CENTER);
	   
	   
	   
	   bOk.setMargin(new Insets(1,1,1,1));
	  
	   al = new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
        	   TFInName.requestFocusInWindow();
           }
       };
       // Started just before the modal create or edit dialog blocks, so it fires while the dialog
       // is open and moves focus into the name field. setRepeats(false) keeps it to a single shot
       // per dialog.
       timer=new Timer(250,al);
       timer.setRepeats(false);
       
	   // Counts match the column arrays: five columns for tbl, four for tbl2, which reuses the
	   // first four entries of oLenColumn.
	   for (int i = 0; i < 5; i++) {
		vSetLenght(i);
	   }
	   for (int i = 0; i < 4; i++) {
			vSetLenght2(i);
		   }
	   
	   bNew.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ev)
		    {
		    	TFInName.setText("");
		    	
		    	timer.start();
		    	
		    	if(JOptionPane.showConfirmDialog(null, jPIntName,
				       "Создание новой группы АЗС", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
		    	try {
					// After success, refresh reloads the titles and also empties the shop table
					// and clears the selection.
					conn.ExecAsk("SELECT * FROM sf_do_group_ident_add('"+sqlQuote(TFInName.getText())+"');");
					JOptionPane.showMessageDialog(null,"Группа АЗС успешно создана.","",JOptionPane.PLAIN_MESSAGE);
					refresh();
				} catch (SQLException e) {
					// The dialog shows the message without its first seven characters; a message
					// of seven characters or fewer shows no dialog and is only logged.
					if(e.getMessage().length()>7){
						JOptionPane.showMessageDialog(null,e.getMessage().substring(7),"Ошибка",JOptionPane.ERROR_MESSAGE);
					}
					log.writeOp(e.getMessage());
				}  
		    	}
		    	}
		    });
	  bEdit.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ev)
		    {
		    	if(list.getSelectedIndex()>-1){
			    	TFInName.setText("");
			    	
			    	timer.start();
			    	
			    	if(JOptionPane.showConfirmDialog(null, jPIntName,
					       "Изменение группы АЗС", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
					try {
						// The currently selected title and the new text go in as two quoted
						// arguments, old title first.
						conn.ExecAsk("SELECT * FROM sf_do_group_ident_change('"+sqlQuote(list.getSelectedValue().toString())+"','"+sqlQuote(TFInName.getText())+"');");
						JOptionPane.showMessageDialog(null,"Группа АЗС успешно изменина.","",JOptionPane.PLAIN_MESSAGE);
						refresh();
					} catch (SQLException e) {
						if(e.getMessage().length()>7){
							JOptionPane.showMessageDialog(null,e.getMessage().substring(7),"Ошибка",JOptionPane.ERROR_MESSAGE);
						}
						log.writeOp(e.getMessage());
					}  
			    	}
		    	}else{
		    		  JOptionPane.showMessageDialog(null,"Группа АЗС не выбрана.","Ошибка",JOptionPane.ERROR_MESSAGE);
		    	  }
		    	}
		    });
	  bDel.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ev)
		    {
		    	// Without a selected title, the delete and its confirmation are skipped and only
		    	// an error dialog appears.
		    	if(list.getSelectedIndex()>-1){
			    	if(JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить '"+list.getSelectedValue().toString()+"'?",
					       "Подтверждение", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
					try {
						conn.ExecAsk("SELECT * FROM sf_do_group_ident_del('"+sqlQuote(list.getSelectedValue().toString())+"');");
						JOptionPane.showMessageDialog(null,"Группа АЗС успешно удалена.","",JOptionPane.PLAIN_MESSAGE);
						refresh();
					} catch (SQLException e) {
						if(e.getMessage().length()>7){
							JOptionPane.showMessageDialog(null,e.getMessage().substring(7),"Ошибка",JOptionPane.ERROR_MESSAGE);
						}
						log.writeOp(e.getMessage());
					}  
			    	}
		    	}else{
		    		  JOptionPane.showMessageDialog(null,"Группа АЗС не выбрана.","Ошибка",JOptionPane.ERROR_MESSAGE);
		    	  }
		    	}
		    });
	  
	  list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		  
	  list.addListSelectionListener(new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent e) {
		    	   // Acts only on the final event of a selection change and ignores index -1,
		    	   // which refresh produces when it clears the selection.
		    	   if (!e.getValueIsAdjusting()) {
		    	   	   if(list.getSelectedIndex()>-1){
		    	   		   // refreshtype must run before refreshOne, because refreshOne reads the
		    	   		   // bHide value that refreshtype has just computed.
		    	   		   refreshtype(list.getSelectedValue().toString());
		    	   		   refreshOne(list.getSelectedValue().toString());
					    }
		    	   }
					}
				});
	  bCancel.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ev)
		    {
		    			// Copies each loaded value in column 3 back into checkbox column 2,
		    			// discarding unsaved edits in both tables without touching the database.
		    			for (int i = 0; i < tbl.getRowCount(); i++){
		    				tbl.getModel().setValueAt(tbl.getModel().getValueAt(i,3), i, 2);
		    			}
		    			for (int i = 0; i < tbl2.getRowCount(); i++){
		    				tbl2.getModel().setValueAt(tbl2.getModel().getValueAt(i,3), i, 2);
		    			}
		    }
	  });
	  
	  bOk.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent ev)
		    {
		    	
		    	if(list.getSelectedIndex()>-1){
		    		boolean ok=true;
		    		for (int i = 0; i < tbl.getRowCount(); i++){
		    			// Only rows whose checkbox text differs from its loaded copy are sent. The
		    			// first character of the new value picks the flag, so "false" sends
		    			// 'false' and anything else sends 'true'.
		    			if(!tbl.getModel().getValueAt(i,2).toString().equals(tbl.getModel().getValueAt(i,3).toString())){
		    				if(tbl.getModel().getValueAt(i,2).toString().charAt(0)=='f'){
		    					try {
									conn.ExecAsk("SELECT * FROM sf_do_group_list_ident_add('"+sqlQuote(list.getSelectedValue().toString())+"',"+
										tbl.getModel().getValueAt(i,0)+",'false')");
								} catch (SQLException e) {
									// A failure ends the loop, so later changed rows are not sent,
									// while the access update below still runs.
									log.writeOp(e.getMessage());
									ok=false;
									break;
								}
		    				}else{
		    					try {
									conn.ExecAsk("SELECT * FROM sf_do_group_list_ident_add('"+sqlQuote(list.getSelectedValue().toString())+"',"+
										tbl.getModel().getValueAt(i,0)+",'true')");
								} catch (SQLException e) {
									log.writeOp(e.getMessage());
									ok=false;
									break;
								}
		    				}
		    			}
		    		}
		    		// Checked rule ids are joined with commas. For example, ids 2, 5 and 7 with
		    		// only 2 and 7 checked give "2,7", which becomes ARRAY[2,7]::integer[]; with
		    		// none checked the array is empty.
		    		String sarr = "";
		    		for (int i = 0; i < tbl2.getRowCount(); i++){
		    			if(tbl2.getModel().getValueAt(i,2).toString().charAt(0)=='t'){
		    				if(sarr.length()>0){
		    					sarr+=',';
		    				}
		    				sarr+=tbl2.getModel().getValueAt(i,0).toString();
		    			}
		    		}
		    		
		    		try {
						conn.Exec("UPDATE sd_group_ident SET access=ARRAY["+sarr+"]::integer[] WHERE title='"+sqlQuote(list.getSelectedValue().toString())+"';");
					} catch (SQLException e) {
						log.writeOp(e.getMessage());
						ok=false;
					}  
		    		
		    		// The success message appears only when no step failed, but both tables are
		    		// reloaded either way so they show what the database now holds.
		    		if(ok){
		    			JOptionPane.showMessageDialog(null,"Данные успешно сохранены.","",JOptionPane.PLAIN_MESSAGE);
		    		}
		    		refreshtype(list.getSelectedValue().toString());
		    		refreshOne(list.getSelectedValue().toString());
		    	}else{
		    		  JOptionPane.showMessageDialog(null,"Группа АЗС не выбрана.","Ошибка",JOptionPane.ERROR_MESSAGE);
		    	  }
		    }
	  });
	  
	  

	 

	   // The list spans rows 2 to 8 of the left column; the two tables each span four columns, in
	   // rows 2 and 4.
	   add(jsp,				new CellConstraints(2, 2, 1, 7, CellConstraints.FILL, CellConstraints.FILL));
	   add(jsp2,				new CellConstraints(4, 2, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
	   add(jsp3,				new CellConstraints(4, 4, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
	   add(bOk,					new CellConstraints(6, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
	   add(bCancel,				new CellConstraints(7, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
	   add(bNew,			    new CellConstraints(5, 8, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
	   add(bEdit,				new CellConstraints(6, 8, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
	   add(bDel,				new CellConstraints(7, 8, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
	   
	  refresh();
  }
  
  // doubles single quotes so the value stays inside an SQL string literal
  private static String sqlQuote(String s){
	  // For example, O'Hara becomes O''Hara; a null argument comes back as null.
	  return s == null ? null : s.replace("'", "''");
  }
  
  /**
   * Clears both selections and the shop rows before reloading titles, so no rows remain from a
   * group that may have been renamed or deleted. The rule table is left as it is.
   */
  private void refresh(){
	  list.clearSelection();
	  tbl.clearSelection();
	  while(model.getRowCount()>0){
			 model.removeRow(0);
		  } 
	  listModel.clear();
	  try {
			  rs = conn.QueryAsk("SELECT title FROM sd_group_ident");	
			  while (rs.next()) {
				  listModel.addElement(rs.getString(1));  
			  }     	 
		  } catch (SQLException e) {
	   		        		log.writeErr(e.getMessage());
	   		        	}
  }//refresh
  
  /**
   * A zero width pins min, max and preferred width to 0 so the user cannot drag the column open;
   * any other width restores free resizing with a 15px minimum.
   */
  private void vSetLenght(int i){
	   
		   column = tbl.getColumnModel().getColumn(i);
		   if(oLenColumn[i]==0){
			   column.setMinWidth(0);
			   column.setMaxWidth(0);
			   column.setPreferredWidth(0);
		   }else{
			   column.setMaxWidth(Integer.MAX_VALUE);
			   column.setMinWidth(15);
			   column.setPreferredWidth(oLenColumn[i]);
		   }
  }
  
  private void vSetLenght2(int i){
	   
		   column = tbl2.getColumnModel().getColumn(i);
		   if(oLenColumn[i]==0){
			   column.setMinWidth(0);
			   column.setMaxWidth(0);
			   column.setPreferredWidth(0);
		   }else{
			   column.setMaxWidth(Integer.MAX_VALUE);
			   column.setMinWidth(15);
			   column.setPreferredWidth(oLenColumn[i]);
		   }
}
  
  private void refreshOne(String value){  
	  while(model.getRowCount()>0){
			 model.removeRow(0);
	  } 
	  try {
		  // The fourth result column is 1 when the shop belongs to any group whose access array
		  // contains rule id 1 and the shop's own value_o is 0. Shops are matched to those groups
		  // by shop id through a left join.
		  rs = conn.QueryAsk("SELECT t.id_o, t.title_o, t.value_o, "+
		  "CASE WHEN l.id_shop IS NOT NULL AND t.value_o=0 THEN 1 ELSE 0 END "+ 
		  "FROM (SELECT id_o, title_o, value_o FROM sf_get_group_ident_info('"+sqlQuote(value)+"')) as t "+ 
		  "LEFT JOIN (SELECT DISTINCT id_shop FROM (SELECT id FROM sd_group_ident WHERE 1 = ANY (access)) as gr, sd_group_ident_list WHERE sd_group_ident_list.id_group_ident=gr.id) as l "+
		  "ON t.id_o=l.id_shop");
	 while (rs.next()) {
				// Checkbox column 2 and its hidden copy in column 3 start from the same value. The
				// lock flag is stored only when bHide is true; otherwise "0" is stored and every
				// checkbox stays editable.
				model.addRow(new Object[]{rs.getString(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(3), bHide?rs.getString(4):"0"});
	 }     	 
	 model.newRowsAdded(new TableModelEvent(model));
	  } catch (SQLException e) {
	            		log.writeErr(e.getMessage());
	            	}}//refreshOne
  
  private void refreshtype(String value){  
	  // Reset first so that a group without rule 1 enabled never inherits the lock from the
	  // previously selected group.
	  bHide = false;
	  while(model2.getRowCount()>0){
			 model2.removeRow(0);
	  } 
	  try {
		  rs = conn.QueryAsk("SELECT * FROM sf_get_group_ident_rule('"+sqlQuote(value)+"')");
	 while (rs.next()) {
				model2.addRow(new Object[]{rs.getString(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(3)});
				// Rule id 1 enabled for this group turns on the shop locks that refreshOne applies
				// next.
				if(rs.getInt(1)==1 && rs.getBoolean(3)){
					bHide = true;
				}
	 }     	 
	 model2.newRowsAdded(new TableModelEvent(model2));
	  } catch (SQLException e) {
	            		log.writeErr(e.getMessage());
	            	}}//refreshtype
}
