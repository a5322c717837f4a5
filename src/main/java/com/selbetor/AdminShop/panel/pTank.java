/*
 * Shows the current shop's open tank records in a read-only table and lets the user create, edit
 * or close them through modal confirm dialogs. Each dialog reuses one shared form panel, jPAll, so
 * typed values survive a failed attempt. Records are versioned rather than overwritten: a row is
 * current while tank_time_end is NULL, and edit and delete stamp that column before anything else
 * happens. Every successful change calls refresh, which reloads the table from the database. The
 * rs field is shared by the create handler and refresh.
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

public class pTank extends JPanel
{
	private static final long serialVersionUID = 1L;
	private ConnectDB conn;
	/**
	 * Holds the last result set opened by either the duplicate check in the create handler or
	 * refresh; each use replaces it.
	 */
	private ResultSet rs=null;
	LogWriter log;

	public static String name = "Резервуары";
	public static int rule = 8;

	/**
	 * Order matches both the SELECT column order in refresh and the index passed to
	 * model.getValueAt in the edit handler, so all three must change together.
	 */
	String[] columnNames= {"Идент. рез.","Продукт","Объем","Мертвый объем","Мертвый уровень","Максимальный объем","Максимальный уровень","Номер зонда","Серийный номер","емкость трубопроводов","Диаметр трубопровода","Длина трубопровода","Объем в 1 п.м трубопровода","Общий объем трубопровода"};
	Object[][] data = {};
	/**
	 * Overriding isCellEditable to return false keeps the grid display-only, so changes go only
	 * through the dialogs and the SQL they build.
	 */
	private DefaultTableModel model= new DefaultTableModel(data, columnNames) {
		public boolean isCellEditable(int row, int column) {
			return false;
	    }};
		    
	private JTable jTable = new JTable(model);
    private JScrollPane jsp = new JScrollPane(jTable);
    private TableColumn column = null;
    /**
     * One width per column of columnNames; 50 shows the column at that preferred width and 0 hides
     * it, so only the first three columns are visible and the rest stay in the model for the edit
     * form.
     */
    private int[] oLenColumn= {50,50,50,0,0,0,0,0,0,0,0,0,0,0};
		    
    public JButton bNew=new JButton("Создать");
	public JButton bEdit=new JButton("Изменить");
	public JButton bDel=new JButton("Удалить");

	private myJTextField jTFN = new myJTextField(5,1);//Идентификатор резервуара
	private myJTextField jTFN1 = new myJTextField(5,1);//Идентификатор продукта
	private myJTextField jTFN2 = new myJTextField(15,2);//Объем резервуара
	private myJTextField jTFN3 = new myJTextField(15,2);//Мертвый объем
	private myJTextField jTFN4 = new myJTextField(15,2);//Мертвый уровень
	private myJTextField jTFN5 = new myJTextField(15,2);//Максимальный объем
	private myJTextField jTFN6 = new myJTextField(15,2);//Максимальный уровень
	private myJTextField jTFN7 = new myJTextField(15,2);//Номер зонда
	private myJTextField jTFN8 = new myJTextField(20,1);//Серийный номер
	private myJTextField jTFN9 = new myJTextField(15,2);//емкость трубопроводов
	private myJTextField jTFN10 = new myJTextField(15,2);//Диаметр трубопровода
	private myJTextField jTFN11 = new myJTextField(15,2);//Длина трубопровода
	private myJTextField jTFN12 = new myJTextField(15,2);//Объем в 1 п.м трубопровода
	private myJTextField jTFN13 = new myJTextField(15,2);//Общий объем трубопровода
		    
	private JLabel jLN = new JLabel("Идентификатор резервуара");
	private JLabel jLN1 = new JLabel("Идентификатор продукта");
	private JLabel jLN2 = new JLabel("Объем резервуара");
	private JLabel jLN3 = new JLabel("Мертвый объем");
	private JLabel jLN4 = new JLabel("Мертвый уровень");
	private JLabel jLN5 = new JLabel("Максимальный объем");
	private JLabel jLN6 = new JLabel("Максимальный уровень");
	private JLabel jLN7 = new JLabel("Номер зонда");
	private JLabel jLN8 = new JLabel("Серийный номер");
	private JLabel jLN9 = new JLabel("Емкость трубопровода");
	private JLabel jLN10 = new JLabel("Диаметр трубопровода");
	private JLabel jLN11 = new JLabel("Длина трубопровода");
	private JLabel jLN12 = new JLabel("Объем в 1 п.м трубопровода");
	private JLabel jLN13 = new JLabel("Общий объем трубопровода");

				
	/**
	 * Fourteen rows of two cells hold the label and field pairs. GridLayout fills row by row, so
	 * adding each label and then its field puts labels on the left.
	 */
	private JPanel jPInsert= new JPanel(new GridLayout(14,2));
	private JPanel jPAll= new JPanel(new BorderLayout());
	private JLabel jText=new JLabel(" ");
	int iUserNum=-1;
		    
	/**
	 * Builds the panel, wires the three buttons and then calls refresh, so the table is filled as
	 * soon as the panel exists. The conn and plog objects are kept for all later queries and log
	 * writes.
	 */
	public pTank(ConnectDB conn,LogWriter plog)
	{
		// Columns 6 to 8 are the three 100px button cells, and column 4 grows to take spare width.
		// Row 2 grows for the table, and row 4 is the 20px button strip.
		setLayout(new FormLayout("5px,140px,5px,fill:1px:grow(1),5px,100px,100px,100px,5px","5px,fill:1px:grow(1),5px,20px,5px"));
		this.conn = conn;
		log=plog;
		    
		bNew.setMargin(new Insets(1,1,1,1));
		bNew.setIcon(Config.icon_add);
		bEdit.setMargin(new Insets(1,1,1,1));
		bEdit.setIcon(Config.icon_edit);
		bDel.setMargin(new Insets(1,1,1,1));
		bDel.setIcon(Config.icon_remove);
	    
		// Each field goes straight after its label. With the 14x2 grid, the nth label shares a row
		// with the nth field.
		jPInsert.add(jLN);
		jPInsert.add(jTFN);
		jPInsert.add(jLN1);
		jPInsert.add(jTFN1);
		jPInsert.add(jLN2);
		jPInsert.add(jTFN2);
		jPInsert.add(jLN3);
		jPInsert.add(jTFN3);
		jPInsert.add(jLN4);
		jPInsert.add(jTFN4);
		jPInsert.add(jLN5);
		jPInsert.add(jTFN5);
		jPInsert.add(jLN6);
		jPInsert.add(jTFN6);
		jPInsert.add(jLN7);
		jPInsert.add(jTFN7);
		jPInsert.add(jLN8);
		jPInsert.add(jTFN8);
		jPInsert.add(jLN9);
		jPInsert.add(jTFN9);
		jPInsert.add(jLN10);
		jPInsert.add(jTFN10);
		jPInsert.add(jLN11);
		jPInsert.add(jTFN11);
		jPInsert.add(jLN12);
		jPInsert.add(jTFN12);
		jPInsert.add(jLN13);
		jPInsert.add(jTFN13);
		    
		// The fixed 24px height keeps the prompt strip from collapsing when its text is a single
		// space.
		jText.setPreferredSize(new Dimension(0,24));
		jText.setHorizontalAlignment(SwingConstants.CENTER);
		jText.setVerticalAlignment(SwingConstants.CENTER);
		    
		// The prompt label sits under the fields. Its text is set by each handler before the
		// dialog opens, so the same panel reads as either a create or an edit prompt.
		jPAll.add(jText,BorderLayout.SOUTH);
		jPAll.add(jPInsert,BorderLayout.CENTER);
		
		//Добавление резервуара
		bNew.addActionListener(new ActionListener()
			{
		        // Clears the form and then loops on a Yes/No dialog. Pressing No or closing the
		        // dialog ends the loop with nothing saved. Pressing Yes either reports the first
		        // empty field and reopens the dialog with the entered values kept, or tries the
		        // insert and returns only on success.
		        public void actionPerformed(ActionEvent event)
		         {
		        	// Clearing is needed because the shared fields still hold the last edit or
		        	// create values.
		        	jTFN.setText("");
		        	jTFN1.setText("");
		        	jTFN2.setText("");
		        	jTFN3.setText("");
		        	jTFN4.setText("");
		        	jTFN5.setText("");
		        	jTFN6.setText("");
		        	jTFN7.setText("");
		        	jTFN8.setText("");
		        	jTFN9.setText("");
		        	jTFN10.setText("");
		        	jTFN11.setText("");
		        	jTFN12.setText("");
		        	jTFN13.setText("");
		        	jText.setText("Создать новую карточку?");
		        	// The dialog is modal, so each pass blocks until the user answers. Errors
		        	// shown inside the loop lead back to the same form.
		        	while (JOptionPane.showConfirmDialog(null,jPAll, "Создание карточки резервуара",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)//форма модалная
		        	{
		        		// Checks run in form order and stop at the first empty field, so only one
		        		// error shows per pass. For example, if both the product and volume fields
		        		// are empty, only the product message appears.
		        		if(jTFN.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен идентификатор.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN1.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен сорт топлива.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else  if(jTFN2.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен объем резервуара.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN3.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен мертвый объем.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN4.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен мертвый уровень.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN5.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен максимальный объем.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN6.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен максимальный уровень.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN7.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен номер зонда.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN8.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен серийный номер.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN9.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введена емкость трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN10.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен диаметр трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN11.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введена длина трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN12.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен объем в 1 п.м трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		else if(jTFN13.getText().length()==0)
		        			JOptionPane.showMessageDialog(null, "Не введен общий объем трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        		
		        		else
		        		{
		        			try
		        			{
		        				// Only open rows of the current shop count as existing, so an
		        				// identifier whose records are all closed can be created again.
		        				rs=conn.QueryAsk("SELECT id FROM pd_tanks_list WHERE tank_time_end IS NULL AND id_shop=sf_get_cur_id_shop() AND id='"+esc(jTFN.getText())+"'");
		        				if(rs.next())
		        					JOptionPane.showMessageDialog(null,"Данный резервуар уже существует в системе.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        				else
		        				{
				        			// Every value goes through esc and is quoted as a string
				        			// literal, leaving type conversion to the database. If this
				        			// statement throws, the next UPDATE is skipped and the catch
				        			// below runs.
				        			conn.Exec("INSERT INTO pd_tanks_list(id_shop,id,id_products,pasp_vol,deadv,deadl,maxv,maxl,zond_nm,num_serial,pipeline_vol,pipeline_diameter,pipeline_length,pipeline_vol_in_one,pipeline_vol_total)" +
				        					" VALUES (sf_get_cur_id_shop(),'"+esc(jTFN.getText())+"','"+esc(jTFN1.getText())+"','"+esc(jTFN2.getText())+"','"+esc(jTFN3.getText())+"'," +
				        					"'"+esc(jTFN4.getText())+"','"+esc(jTFN5.getText())+"','"+esc(jTFN6.getText())+"','"+esc(jTFN7.getText())+"',"+
				        					"'"+esc(jTFN8.getText())+"','"+esc(jTFN9.getText())+"','"+esc(jTFN10.getText())+"','"+esc(jTFN11.getText())+"','"+esc(jTFN12.getText())+"','"+esc(jTFN13.getText())+"');");
		    
				        			// Closes every open row for this identifier except the one
				        			// with the latest tank_time_beg. If two open rows exist after
				        			// the insert, only the newest stays open.
				        			conn.Exec("UPDATE pd_tanks_list SET tank_time_end=now() WHERE id_shop=sf_get_cur_id_shop() AND id='"+esc(jTFN.getText())+"' AND tank_time_end IS NULL AND tank_time_beg!=(SELECT max(tank_time_beg) FROM pd_tanks_list WHERE id_shop=sf_get_cur_id_shop() AND id='"+esc(jTFN.getText())+"' AND tank_time_end IS NULL);");
				
				        			JOptionPane.showMessageDialog(null,"Карточка успешно создана.","",JOptionPane.PLAIN_MESSAGE);
				        			// refresh runs before return so the new row appears in the
				        			// table; return also leaves the dialog loop.
				        			refresh();
				        			return;
		        				}
		        			}
		        			catch(SQLException e)
		        			{
		        				// SQLSTATE 23503 is the standard foreign-key violation code, here
		        				// reported as an unknown fuel grade from the product field.
		        				if(e.getSQLState().equals("23503"))//Ошибка при неверном идентификаторе
		        				{
		        					JOptionPane.showMessageDialog(null, "Данный сорт топлива отсутствует","Ошибка", JOptionPane.ERROR_MESSAGE);
		        					log.writeOp("Данный сорт топлива отсутствует");
		        				}
		        				else if(e.getSQLState().equals("22003"))//Ошибка при вводе чере.длинного значения
		        				{
		        					// This branch handles SQLSTATE 22003, the standard
		        					// numeric-out-of-range code. After any of these messages the
		        					// loop reopens the form.
		        					JOptionPane.showMessageDialog(null, "Указано слишком длинное значение","Ошибка", JOptionPane.ERROR_MESSAGE);
		        					log.writeOp("Указано слишком длинное значение");
		        				}
		        				else
		        				{
		        					JOptionPane.showMessageDialog(null,e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
		        					log.writeErr(e.getMessage());
		        				}
		        			}
		        		}
		        	}
		         }
			});
		
		//редактирование данных резервуара(записи)
		bEdit.addActionListener(new ActionListener()
			{
		        // Copies the selected row into the form and then runs the same validate-and-retry
		        // loop as create. On Yes with all fields filled, it closes the old version and
		        // inserts a new one.
		        public void actionPerformed(ActionEvent event)
		        {
		        	if(jTable.getSelectedRow()<0)
		        		JOptionPane.showMessageDialog(null,"Не выбрана резервуар из списка.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        	else
		        	{
		        		// Values come from the model, so hidden columns are filled too. A null
		        		// cell becomes the text "null" through String.valueOf, and that text is
		        		// then saved on Yes.
		        		jTFN.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	0)));
		        		jTFN1.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	1)));
		        		jTFN2.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	2)));
		        		jTFN3.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	3)));
		        		jTFN4.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	4)));
		        		jTFN5.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	5)));
		        		jTFN6.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	6)));
		        		jTFN7.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	7)));
		        		jTFN8.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	8)));
		        		jTFN9.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	9)));
		        		jTFN10.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	10)));
		        		jTFN11.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	11)));
		        		jTFN12.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	12)));
		        		jTFN13.setText(String.valueOf(model.getValueAt(jTable.getSelectedRow(),	13)));
		        		
		        		jText.setText("Сохранить изменения?");
				        		
		        		// The selection is not cleared while the dialog is open, so getSelectedRow
		        		// still points at the same row when the UPDATE below reads it.
		        		while (JOptionPane.showConfirmDialog(null, jPAll,"Изменение карточки кассы", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)//форма модалная
		        		{
		        			if(jTFN.getText().length()==0)
		        				JOptionPane.showMessageDialog(null, "Не введен идентификатор.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN1.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен сорт топлива.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else  if(jTFN2.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен объем резервуара.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN3.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен мертвый объем.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN4.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен мертвый уровень.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN5.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен максимальный объем.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN6.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен максимальный уровень.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN7.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен номер зонда.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN8.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен серийный номер.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN9.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введена емкость трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN10.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен диаметр трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN11.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введена длина трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN12.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен объем в 1 п.м трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		    	        		else if(jTFN13.getText().length()==0)
		    	        			JOptionPane.showMessageDialog(null, "Не введен общий объем трубопровода.","Ошибка", JOptionPane.ERROR_MESSAGE);
		        			else
		        			{
		        				// The UPDATE matches the identifier from the selected row, not the
		        				// form. If the user changes the identifier field, the old
		        				// identifier is closed and the new version is inserted under the
		        				// new one. The row value is an Integer from refresh and is put
		        				// into the SQL without esc.
		        				try
		        				{
		        					//одним запросом: если вставка не прошла, прежняя запись не закрывается
		        					conn.Exec("UPDATE pd_tanks_list SET tank_time_end=now() WHERE id_shop=sf_get_cur_id_shop() AND id='" + model.getValueAt(jTable.getSelectedRow(),0)+ "' AND tank_time_end IS NULL;"+
		        							"INSERT INTO pd_tanks_list(id_shop,id,id_products,pasp_vol,deadv,deadl,maxv,maxl,zond_nm,num_serial,pipeline_vol,pipeline_diameter,pipeline_length,pipeline_vol_in_one,pipeline_vol_total)" +
		        							" VALUES (sf_get_cur_id_shop(),'"+esc(jTFN.getText())+"','"+esc(jTFN1.getText())+"','"+esc(jTFN2.getText())+"','"+esc(jTFN3.getText())+"'," +
				        					"'"+esc(jTFN4.getText())+"','"+esc(jTFN5.getText())+"','"+esc(jTFN6.getText())+"','"+esc(jTFN7.getText())+"',"+
				        					"'"+esc(jTFN8.getText())+"','"+esc(jTFN9.getText())+"','"+esc(jTFN10.getText())+"','"+esc(jTFN11.getText())+"','"+esc(jTFN12.getText())+"','"+esc(jTFN13.getText())+"');");
		    
		        					JOptionPane.showMessageDialog(null,"Карточка успешно изменена.","",JOptionPane.PLAIN_MESSAGE);
		        					refresh();
		        					return;
		        				}
		        				catch(SQLException e)
		        				{
		        					// SQLSTATE 23505 is the standard unique-violation code. It is
		        					// shown as an existing record, and the form reopens for
		        					// another try.
		        					if(e.getSQLState().equals("23505"))//Ошибка при установке существующего идентификатора
		        					{
		        						JOptionPane.showMessageDialog(null, "Данная касса уже существует", "Ошибка", JOptionPane.ERROR_MESSAGE);
		        						log.writeOp("Данная касса уже существует");
		        					}
		        					else
		        					{
		        						JOptionPane.showMessageDialog(null,e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
		        						log.writeErr(e.getMessage());
		    	        			}
		        				}
		        			}
		        		}
		        	}
		        }
			});
		bDel.addActionListener(new ActionListener() 
		    	{
			        // Needs a selected row and a second confirmation. Removal only sets
			        // tank_time_end, so the row stays in the table but no longer matches refresh's
			        // query or the duplicate check in create.
			        public void actionPerformed(ActionEvent event)
			        {
			        	if(jTable.getSelectedRow()<0)
			        		JOptionPane.showMessageDialog(null,"Не выбран резервуар из списка.","Ошибка", JOptionPane.ERROR_MESSAGE);
			        	else if(JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить резервуар?","Подтверждение", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
			        		try
			        		{
			        			// Only the open version of the selected identifier for the current
			        			// shop is stamped; older closed versions are not touched.
			        			conn.Exec("UPDATE pd_tanks_list SET tank_time_end=now() WHERE id_shop=sf_get_cur_id_shop() AND id='"+ model.getValueAt(jTable.getSelectedRow(),0) +"' AND tank_time_end IS NULL");
		        				JOptionPane.showMessageDialog(null,"Карточка успешно удалена.","",JOptionPane.PLAIN_MESSAGE);
		        				refresh();
			        		}
			        		catch(SQLException e)
			        		{
		        				JOptionPane.showMessageDialog(null,e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
		        				log.writeErr(e.getMessage());
			        		}
			        }
		 		 });
		    
		
		//Установка ширины колонок
		jTable.setRowSelectionAllowed(true);
		// Single selection keeps getSelectedRow pointing at the one row that edit and delete act
		// on.
		jTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Runs after the model has all fourteen columns, because getColumn(i) fails for an index
		// the column model does not have.
		for(int i=0;i<oLenColumn.length;i++)
			vSetLenght(i);
		    
		// The scroll pane spans columns 2 to 8 of row 2, and the buttons sit in row 4 under the
		// right-hand part of it.
		add(jsp, new CellConstraints(2,2,7,1,CellConstraints.FILL,CellConstraints.FILL));
		add(bNew, new CellConstraints(6,4,1,1,CellConstraints.FILL,CellConstraints.FILL));
		add(bEdit, new CellConstraints(7,4,1,1,CellConstraints.FILL,CellConstraints.FILL));
		add(bDel, new CellConstraints(8,4,1,1,CellConstraints.FILL,CellConstraints.FILL));
		refresh();
	}

	//Экранирование кавычек для строкового литерала SQL
	private static String esc(String s)
	{
		// Doubling each single quote keeps a value such as O'Brien inside its SQL literal: it
		// becomes O''Brien, which the database reads back as one quote.
		return s.replace("'", "''");
	}
		    
		
	/**
	 * Clears the selection and all rows, then reloads the open records for the current shop,
	 * ordered by id.
	 */
	private void refresh()
	{
		//Заполнение таблицы данными
		jTable.clearSelection();
		// Removing index 0 until the model is empty works for any row count. Clearing the
		// selection first keeps a stale index from surviving the reload.
		while(model.getRowCount()>0)
			model.removeRow(0);
		    
		try
		{
			rs=conn.QueryAsk("SELECT id,id_products,pasp_vol,deadv,deadl,maxv,maxl,zond_nm,num_serial,pipeline_vol,pipeline_diameter,pipeline_length,pipeline_vol_in_one,pipeline_vol_total FROM pd_tanks_list WHERE tank_time_end IS NULL AND id_shop=sf_get_cur_id_shop() ORDER BY id");
			    
			// Column 1 is read with getInt, so the model holds an Integer in column 0; the other
			// thirteen are strings. A SQL NULL in column 1 therefore shows as 0.
			while(rs.next())
		    	model.addRow(new Object [] {rs.getInt(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7),rs.getString(8),rs.getString(9),rs.getString(10),rs.getString(11),rs.getString(12),rs.getString(13),rs.getString(14)});
		    // The event built from only the model covers all rows, so listeners redraw the whole
		    // table.
		    model.newRowsAdded(new TableModelEvent(model));
		}
		catch(SQLException e)
		{
			// A failed query is only logged, leaving the table empty with no message to the user.
			log.writeErr(e.getMessage());
		}
	}
		    
	/**
	 * Applies the width from oLenColumn[i] to column i of the table's column model.
	 */
	private void vSetLenght(int i)
	{
		column = jTable.getColumnModel().getColumn(i);
		// Pinning min, max and preferred width to 0 makes the column invisible and keeps the user
		// from dragging it open.
		if(oLenColumn[i]==0)
		{
			column.setMinWidth(0);
			column.setMaxWidth(0);
			column.setPreferredWidth(0);
		}
		else
		{
			// Max is raised before preferred is set, and preferred is kept within min and max.
			// With a max still at 0 from an earlier hide, a width of 50 would be clamped to 0.
			column.setMaxWidth(Integer.MAX_VALUE);
			column.setMinWidth(15);
			column.setPreferredWidth(oLenColumn[i]);
		}
	}
}
