/*
 * Edits local configuration values loaded from the database, filtered by the group chosen in the
 * combo box. Column 2 holds a type descriptor whose first letter picks the handling ('b' boolean,
 * 'i' integer range, 'm' list, 't' text), with `;`-separated data after its first two characters.
 * Column 3 is the editable value and column 4 keeps the loaded value, so the two can be compared.
 * Apply sends each changed row to `sf_do_local_conf_change`, recalculates barcodes for the local
 * ident path and reloads. Reset copies column 4 back into column 3, and selecting a row shows its
 * description.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;
import com.selbetor.func.func;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class pConfig extends JPanel {
	private static final long serialVersionUID = 1L;
	public static String name="Настройка";
	public static int rule=3;
	private ConnectDB conn;
	private ResultSet rs=null;
	LogWriter log;
	/**
	 * Column indexes used throughout: 0 id, 1 title, 2 type descriptor, 3 current value, 4 loaded
	 * value, 5 group id, 6 description.
	 */
	private Object[] columnNames = {"Идентификатор","Тип","Наименование","Значение","Контрольное значение","Группа", "Описание"};
	private Object[][] rowData = new Object[0][0];
	private DefaultTableModel model = new DefaultTableModel( rowData,columnNames){
		// Only column 3 accepts edits.
		public boolean isCellEditable(int rowIndex, int mColIndex) {
			if (mColIndex==3){return true;} else {return false;}
		}
	};
    public JTable tbl = new JTable(model){
		// For 'i' and 'm' rows, builds a new combo-box editor from the descriptor each time
		// editing starts. Other rows fall back to the column editor or the default for the cell's
		// class, so 'b' rows, which hold `Boolean`, get a checkbox.
		public TableCellEditor getCellEditor(int row, int column) {
			TableCellEditor tmpEditor = getColumnModel().getColumn(column).getCellEditor();
	        if ((getModel().getValueAt(row, 2).toString().charAt(0)=='i') || (getModel().getValueAt(row, 2).toString().charAt(0)=='m')){
	        	tmpEditor=new DefaultCellEditor(new myCb(getModel().getValueAt(row, 2).toString()));
	        } if (tmpEditor == null) {tmpEditor=getDefaultEditor(getModel().getValueAt(row, column).getClass()); }
			return tmpEditor;
	    }
		// Picks the renderer by the cell's class, so `Boolean` values render as checkboxes.
		public TableCellRenderer getCellRenderer(int row, int column){
			TableCellRenderer tmpRenderer = getColumnModel().getColumn(column).getCellRenderer();
		if (tmpRenderer == null) {
			tmpRenderer=getDefaultRenderer(getModel().getValueAt(row, column).getClass());
		}
		return tmpRenderer;
	}
	}; 
    public  JScrollPane jsp = new JScrollPane(tbl);
    public JButton bOk= new JButton("Применить");
	public JButton bCancel= new JButton("Сбросить");
	private int msk=0;
    private  TableColumn column = null;
    /**
     * A width of 0 hides a column, so only the title and value columns are visible.
     */
    private int[] oLenColumn = {0, 100, 0, 100,0, 0,0};
    private JLabel lbType = new JLabel("Тип:");
    private JComboBox jCBType = new JComboBox();
    private JTextArea JTOut = new JTextArea();
    private JScrollPane jInputT = new JScrollPane (JTOut);
    /**
     * Index of the group currently shown, used to restore the combo box when the user declines to
     * switch.
     */
    private int iSelect=0;
	public pConfig(ConnectDB conn, final LogWriter log, int msk, final boolean bAccess) {
		this.conn=conn;
		this.log=log;
		this.msk=msk;
		
		this.setLayout(new FormLayout(
				"5px,120px,240px,fill:1px:grow(1),120px,120px,5px",
				"5px,20px, 5px, fill:1px:grow(1), 5px, 100px, 5px, 20px,5px"));
		bOk.setMargin(new Insets(1, 1, 1, 1)); bOk.setIcon(Config.icon_ok);
		bCancel.setMargin(new Insets(1, 1, 1, 1)); bCancel.setIcon(Config.icon_cancel);
		this.add(lbType,       new CellConstraints(2,2,1,1,CellConstraints.FILL,CellConstraints.FILL));
		this.add(jCBType,       new CellConstraints(3,2,1,1,CellConstraints.FILL,CellConstraints.FILL));
		this.add(jsp,      new CellConstraints(2,4 ,5,1,CellConstraints.FILL,CellConstraints.FILL));
		this.add(jInputT,      new CellConstraints(2,6 ,5,1,CellConstraints.FILL,CellConstraints.FILL));
		this.add(bOk,      new CellConstraints(5,8 ,1,1,CellConstraints.FILL,CellConstraints.FILL));
		this.add(bCancel,      new CellConstraints(6,8 ,1,1,CellConstraints.FILL,CellConstraints.FILL));
		
	    // Applies `oLenColumn` to all seven columns.
	    for (int iCol=0; iCol<=6 ;iCol++) {vSetLenght(iCol);}
	    bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		// Discards edits by restoring the value loaded at the last refresh.
        		for( int row = 0; row < tbl.getRowCount(); row++)
        			tbl.getModel().setValueAt(tbl.getModel().getValueAt(row, 4), row, 3);
            }});
	    
	    bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		if (!bAccess){JOptionPane.showMessageDialog(null,"Установлен запрет на редактирование данного спраовчника из МСМ.", "", JOptionPane.PLAIN_MESSAGE);return;}
        		
        		boolean bChange=true;
        		String val="";
        		StringTokenizer st = new StringTokenizer("", ";");
        		TableCellEditor editor = tbl.getCellEditor();
        		// Commits a value still being edited into the model. Without this, the last typed
        		// value would not be compared or saved.
        		if(editor != null){	editor.stopCellEditing();}
        		String sId=getId();
        		for( int row = 0; row < tbl.getRowCount(); row++){
        			// Compares through `toString`, so booleans compare as "true"/"false" and
        			// unchanged rows are skipped.
        			if (!tbl.getModel().getValueAt(row, 3).toString().equals(tbl.getModel().getValueAt(row, 4).toString())){
        				//Если изменилось  значение
        				if (tbl.getModel().getValueAt(row, 2).toString().charAt(0)=='i'){	//int
        					val=tbl.getModel().getValueAt(row, 3).toString();
        				}else if (tbl.getModel().getValueAt(row, 2).toString().charAt(0)=='m'){	//недывижимый список
        					// Turns the chosen label back into its position in the list; a label
        					// not in the list sends "0". If the descriptor's text after its first
        					// two characters is `Low;Mid;High`, choosing Mid sends "1".
        					val="0";int iCnt=0;
        					String s= tbl.getModel().getValueAt(row, 2).toString().substring(2);
        					st = new StringTokenizer(s, ";"); 
        					while(st.hasMoreElements()){
        						if (st.nextToken().equals(tbl.getModel().getValueAt(row, 3).toString())){
        							val=String.valueOf(iCnt);
        						}
        						iCnt=iCnt+1;
        					}
        				}
        				else if (tbl.getModel().getValueAt(row, 2).toString().charAt(0)=='b'){	//двоичный
        					// `Boolean` values print as "true" or "false", so 'f' sends "0" and
        					// anything else sends "1".
        					val=(tbl.getModel().getValueAt(row, 3).toString().charAt(0)=='f')?"0":"1";
        				}
        				else if (tbl.getModel().getValueAt(row, 2).toString().charAt(0)=='t'){	//текстовый
        					val=tbl.getModel().getValueAt(row, 3).toString();
        				}
        				else {val="0";}
        				try{
        					// Quotes are doubled for the SQL literal. A failure is logged, withholds the
        					// success message, and the remaining rows are still saved.
        					conn.ExecAsk("SELECT * FROM sf_do_local_conf_change("+tbl.getModel().getValueAt(row, 0)+",'"+val.replace("'", "''")+"')");
        				}catch(SQLException ex){log.writeErr(ex.getMessage());bChange=false;}
        			}
        		}
        		// Shown before the barcode recalculation, so an error there does not suppress the
        		// message.
        		if (bChange){JOptionPane.showMessageDialog(null,"Данные сохранены.", "", JOptionPane.PLAIN_MESSAGE);}
        		try {
        			// Runs on every Apply, even when no row changed.
        			conn.ExecAsk("SELECT * FROM gf_do_recalc_barcode('"+sId.replace("'", "''")+"')");
        	    } catch(SQLException ex) {
        	    	log.writeErr(ex.getMessage());
        	    }
        		// Reloads so column 4 matches the stored values and the rows count as unchanged
        		// again.
        		refresh();
            }});
	    tbl.getSelectionModel().addListSelectionListener(new ListSelectionListener (){
        	public void valueChanged (ListSelectionEvent e) {
        		// Skips intermediate events while the selection is still moving.
        		if (!e.getValueIsAdjusting ()) {
        			if (tbl.getSelectedRow()>-1){
        				JTOut.setText (tbl.getModel().getValueAt (tbl.getSelectedRow (), 6).toString ());
        				JTOut.setCaretPosition (0);
        			}
        		}
        	}
        });
	    JTOut.setEditable (false);
	    JTOut.setLineWrap (true);
	    JTOut.setWrapStyleWord (true);
	    // The group list must be filled before `refresh`, which reads the selected group. Filling
	    // it before the item listener is attached keeps the first added item's selection from
	    // triggering a reload.
	    refreshgroup();
	    refresh();
	    
		jCBType.addItemListener(
        		new java.awt.event.ItemListener(){
        			public void itemStateChanged(java.awt.event.ItemEvent e){
        				if(e.getStateChange()==java.awt.event.ItemEvent.SELECTED){
        					// Also stops the re-entry caused by `setSelectedIndex(iSelect)` when
        					// the switch is declined.
        					if( iSelect==jCBType.getSelectedIndex()){return;}
        					int iRes = 0;
                    		boolean bChange=false;
                    		for( int row = 0; row < tbl.getRowCount(); row++){
                    			// Any row whose value differs from its loaded value counts as an
                    			// unsaved change.
                    			if (!tbl.getModel().getValueAt(row, 3).toString().equals(tbl.getModel().getValueAt(row, 4).toString())){
                    				bChange=true;
                    			}
                    		}
                    		if (bChange){
                    			iRes = JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите сменить тип без сохранения?", "Подтверждение", JOptionPane.YES_NO_OPTION);
                    			// Only No keeps the previous group. Closing the dialog switches
                    			// anyway.
                    			if (iRes==JOptionPane.NO_OPTION){jCBType.setSelectedIndex(iSelect);return;}	
                    		}
                    		iSelect= jCBType.getSelectedIndex();
        					refresh();}
        			}
        		}
           );
	}
	private void refreshgroup(){
		// Index 0 means all groups; the group titles follow in id order. If the query fails, only
		// this entry remains.
		jCBType.addItem("Все");
		try {
		rs =conn.QueryAsk("SELECT title FROM sd_local_conf_type_group WHERE id>=0 ORDER BY id");
		while(rs.next()){
			jCBType.addItem(rs.getString(1));
		}} catch (SQLException e) {
			log.writeErr(e.getMessage());
		}
    }
	private void refresh(){
		// Clears the table row by row before loading the selected group.
		while (model.getRowCount() >0){model.removeRow(0);}
		JTOut.setText("");
		// Quotes are doubled for the SQL literal. Comparing this value with the all-groups title
		// in the query turns the group filter off.
		String sType=jCBType.getSelectedItem().toString().replace("'", "''");
		try {
		rs =conn.QueryAsk("SELECT sd_local_conf_type.id,"+
				"       sd_local_conf_type.title,"+
				"       sd_local_conf_type.type_op,"+
				"       CASE WHEN sel.local_value IS NULL THEN sd_local_conf_type.default_value ELSE sel.local_value END,"+
				"       type_r,"+
				"       description"+
				"  FROM sd_local_conf_type_group, sd_local_conf_type, sv_conf_local as sel"+
				" WHERE sd_local_conf_type_group.id=sd_local_conf_type.type_r AND"+
				"       sel.id_local_conf_type=sd_local_conf_type.id AND mask IS NOT NULL AND mask>=0"+
				"       AND ('"+sType+"'='Все' OR sd_local_conf_type_group.title='"+sType+"') "+
				" ORDER BY sd_local_conf_type.id");
		// Converts column 4 according to the descriptor's first letter. Rows whose descriptor
		// starts with any other letter are not added.
		while(rs.next()){
			if(rs.getString(3).charAt(0)=='b'){
				model.addRow(new Object[]{
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getBoolean(4),
						rs.getBoolean(4),
						rs.getString(5),
						rs.getString(6)});
			}
			else if(rs.getString(3).charAt(0)=='i'){
				model.addRow(new Object[]{
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getString(4),
						rs.getString(4),
						rs.getString(5),
						rs.getString(6)});
			}else if(rs.getString(3).charAt(0)=='m'){
				// The stored value is a list index, shown as its label through `get_val`.
				model.addRow(new Object[]{
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						get_val(rs.getString(3), rs.getInt(4)),
						get_val(rs.getString(3), rs.getInt(4)),
						rs.getString(5),
						rs.getString(6)});
			}
			else if(rs.getString(3).charAt(0)=='t'){
				model.addRow(new Object[]{
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getString(4),
						rs.getString(4),
						rs.getString(5),
						rs.getString(6)});
			}
			}
			model.newRowsAdded(new TableModelEvent(model));
		} catch (SQLException e) {
			log.writeErr(e.getMessage());
		}
	}
	/**
	 * Returns the local ident path from the database, or "0-0-0-0-0" when the query gives no row
	 * or fails.
	 */
	private String getId(){
		String id="0-0-0-0-0";
		try {
		rs =conn.QueryAsk("SELECT * FROM sf_get_local_ident_path()");
    	if(rs.next()){
    		id=rs.getString(1);
    	}
		model.newRowsAdded(new TableModelEvent(model));
		} catch (SQLException e) {
			log.writeErr(e.getMessage());
		}
		return id;
	}
	/**
	 * Skips the descriptor's first two characters and returns the `num`-th `;`-separated token,
	 * counting from 0. For `Low;Mid;High`, 2 gives High; an index past the end gives an empty
	 * string.
	 */
	private String get_val(String str,int num){
		String val="";
		int iCnt=0;
		String s= str.substring(2);
		StringTokenizer st = new StringTokenizer(s, ";"); 
		while(st.hasMoreElements()){
        	if (iCnt==num){val=st.nextToken();break;}
        	else {iCnt=iCnt+1;st.nextToken();}
        }
		return val;
	}
	 /**
	  * Width 0 fixes the column at zero width. Any other width lets the column resize from 15
	  * pixels up, starting at the given width.
	  */
	 private void vSetLenght(int colnum){
	    	column = tbl.getColumnModel().getColumn(colnum);
	    	if (oLenColumn[colnum]==0){
	    		column.setMinWidth(0);                        
	            column.setMaxWidth(0);  	
	            column.setPreferredWidth(0);
	    	}
	    	else{
	            column.setMaxWidth(Integer.MAX_VALUE);                        
	            column.setMinWidth(15);
	            column.setPreferredWidth(oLenColumn[colnum]);
	    	}
	}
/**
 * Builds the choices from a descriptor. For 'i', two tokens give an inclusive range, so `1;5`
 * lists 1 through 5, and a start above the finish gives no items. For 'm', every token becomes an
 * item. Other letters leave the box empty.
 */
private class myCb extends JComboBox{
		
		public myCb(String m){
			StringTokenizer st;
			String s= m.substring(2);
			st = new StringTokenizer(s, ";");
			if  (m.charAt(0)=='i') { // Если целое
			String start=st.nextToken();String finish=st.nextToken();
			for(int i=func.StrToInt(start);i<=func.StrToInt(finish);i++){
				this.addItem(String.valueOf(i)); 
			} 
			}else if (m.charAt(0)=='m'){	//Недвижимый список
				while(st.hasMoreElements()){
					this.addItem(st.nextToken());
				}
			}
		}
	}
}
