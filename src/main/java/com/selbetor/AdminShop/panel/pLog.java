/*
 * Shows the rows of the sd_local_log_type table in an editable table so the per-type log flag can
 * be switched on or off and written back. refreshOne loads every row with its flag in two columns:
 * an editable copy and a hidden copy of the stored value. The Apply button issues an UPDATE only
 * for rows whose two copies differ, then reloads from the database. The Reset button copies the
 * hidden stored value back over the edited one without touching the database.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class pLog extends JPanel
{
	private static final long serialVersionUID=1L;
    public static String name="Настройка log";
    public static int rule=10;

	private ConnectDB conn;
	private ResultSet rs=null;
	LogWriter log;

    public JButton bOk=new JButton("Применить");
    public JButton bCancel=new JButton("Сбросить");

    /**
     * Columns 0, 1 and 4 are hidden by oLenColumn. Column 4 keeps the flag as loaded, so edits in
     * column 3 can be detected and undone.
     */
    private Object columnNames[]={"Тип","Подтип","Наименование","Записывать","Контроль"};
  	private Object rowData[][]=new Object[0][];
  	private DefaultTableModel model=new DefaultTableModel(rowData,columnNames) {
  		// Only columns 3 and 4 accept edits; type, subtype and title are read-only.
  		public boolean isCellEditable(int row, int column) {
  			if(column!=0&&column!=1&&column!=2)return true;
	    	else return false;
	    }
  		public Class getColumnClass(int columnIndex) {
	    	switch (columnIndex) {
	    		case 0: return Integer.class;
	    		case 1: return Integer.class;
	    		case 2: return Boolean.class;
	    		default: return Object.class;
	    	}
	    }
  	};
  	
  	// Таблица
  	public JTable tbl=new JTable(model){
  		// The editor is chosen from the runtime class of the cell value when the column has none
  		// set, so the Boolean flags in column 3 get a checkbox editor.
  		public TableCellEditor getCellEditor(int row, int column) {
  			TableCellEditor tmpEditor=getColumnModel().getColumn(column).getCellEditor();
  			if(tmpEditor==null)tmpEditor=getDefaultEditor(getModel().getValueAt(row,column).getClass());
  			return tmpEditor;
  		}

  		// Same lookup for renderers, so a Boolean value is drawn as a checkbox.
  		public TableCellRenderer getCellRenderer(int row,int column){
  			TableCellRenderer tmpRenderer=getColumnModel().getColumn(column).getCellRenderer();
  			if(tmpRenderer==null)tmpRenderer=getDefaultRenderer(getModel().getValueAt(row,column).getClass());
  			return tmpRenderer;
  		}
 	};
 	 	  	
  	// Скролинг для таблицы
 	public JScrollPane jsp2=new JScrollPane(tbl);

  	int iUserNum=-1;

  	private TableColumn column=null;
    /**
     * Width per column index; 0 hides the column, so only title (400) and the flag (100) are
     * visible.
     */
    private int[] oLenColumn={0,0,400,100,0};
	
	public pLog(ConnectDB conn,LogWriter log)
	{
		this.setLayout(new FormLayout("5px,fill:0px:grow(1),120px,120px,5px","5px,fill:1px:grow(1),5px,20px,5px"));		
		this.conn=conn;
		this.log=log;

		bOk.setMargin(new Insets(1,1,1,1));
		bOk.setIcon(Config.icon_ok);

		bCancel.setMargin(new Insets(1,1,1,1));
		bCancel.setIcon(Config.icon_cancel);

	    // Must run after the table exists; covers all five columns.
	    for(int i=0;i<5;i++) vSetLenght(i);
	    
	    bCancel.addActionListener(new ActionListener(){
	  		public void actionPerformed(ActionEvent ae) {
	  			// Reset only restores column 3 from column 4 in the model; nothing is written
	  			// until Apply.
	  			for(int i=0;i<tbl.getRowCount();i++)
	  				tbl.getModel().setValueAt(tbl.getModel().getValueAt(i,4),i,3);  				
	  		}
	  	});  
	    
	    bOk.addActionListener(new ActionListener(){
	  		public void actionPerformed(ActionEvent ae) {
	  			boolean bResult=true;
	  			// Unchanged rows are skipped. The first SQLException is logged and stops the loop,
	  			// so updates already sent stay applied and the success dialog is suppressed.
	  			for(int i=0;i<tbl.getRowCount();i++)
	  				if(!tbl.getModel().getValueAt(i,3).toString().equals(tbl.getModel().getValueAt(i,4).toString()))
	  				{
	  					// The flag's text is "false" or "true", so a leading 'f' selects
	  					// value=false.
	  					if(tbl.getModel().getValueAt(i,3).toString().charAt(0)=='f')
	  					{
	  						try{
		  						conn.Exec("UPDATE sd_local_log_type SET value=false WHERE log_type="+tbl.getModel().getValueAt(i,0)+" AND log_subtype="+tbl.getModel().getValueAt(i,1));
		  					} catch(SQLException e) {
		  						log.writeOp(e.getMessage());
		  						bResult=false;
		  						break;
		  					}
	  					}
	  					else
	  					{
	  						try{
		  						conn.Exec("UPDATE sd_local_log_type SET value=true WHERE log_type="+tbl.getModel().getValueAt(i,0)+" AND log_subtype="+tbl.getModel().getValueAt(i,1));
		  					} catch(SQLException e) {
		  						log.writeOp(e.getMessage());
		  						bResult=false;
		  						break;
		  					}	  						
	  					}
	  				}
  				if(bResult)JOptionPane.showMessageDialog(null,"Данные успешно сохранены.","",JOptionPane.PLAIN_MESSAGE);  			
	  			// Reloading after every save resets both copies to what the database now holds,
	  			// whether or not the save succeeded.
	  			refreshOne();
	  		}
	  	});
	    
	    this.add(jsp2,new CellConstraints(2,2,4,1,CellConstraints.FILL,CellConstraints.FILL));
	    this.add(bOk,new CellConstraints(3,4,1,1,CellConstraints.FILL,CellConstraints.FILL));
	    this.add(bCancel,new CellConstraints(4,4,1,1,CellConstraints.FILL,CellConstraints.FILL));
	    
	    refreshOne();
	} 

	/**
	 * Zero pins min, max and preferred width to 0; any other value makes the column resizable with
	 * a 15px minimum.
	 */
	private void vSetLenght(int n)
	{
		column=tbl.getColumnModel().getColumn(n); 
		if(oLenColumn[n]==0)
		{
			column.setMinWidth(0); 
			column.setMaxWidth(0);
			column.setPreferredWidth(0);  
		}
		else
		{
			column.setMaxWidth(Integer.MAX_VALUE); 
			column.setMinWidth(15);
			column.setPreferredWidth(oLenColumn[n]); 
		}
	}	
	
	private void refreshOne()
	{
		while(model.getRowCount()>0)model.removeRow(0);
		try {
			rs=conn.QueryAsk("SELECT log_type,log_subtype,title,value FROM sd_local_log_type ORDER BY log_type,log_subtype");
			while(rs.next())model.addRow(new Object[]{rs.getString(1),rs.getString(2),rs.getString(3),rs.getBoolean(4),rs.getBoolean(4)});
			model.newRowsAdded(new TableModelEvent(model));
		} catch(SQLException e) {
			// On failure the rows added before the error stay in the table.
			log.writeErr(e.getMessage());
		}
	}		
}
