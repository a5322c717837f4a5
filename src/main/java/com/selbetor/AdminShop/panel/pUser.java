/*
 * Swing admin panel that lists users grouped under their groups in a tree and lets an operator
 * create, edit, delete or restore users, change passwords and choose message subscriptions, all
 * through modal dialogs that send SQL through ConnectDB. refresh() rebuilds the tree and the group
 * combo box from sf_get_user_list. Selecting a user leaf calls refreshOne(), which fills the
 * detail labels and curid. The button handlers treat lbl2 (the user's name) and curid as the
 * current selection, so refresh and a selection must come before they act. Phone and e-mail are
 * stored as sd_user_list_param rows with typ 0 and 1, and message settings use typ 100 to 300.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJPassField;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.AdminShop.mycomp.myJTree;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class pUser extends JPanel{

	private static final long serialVersionUID = 1L;
	
	public static String name = "Пользователи";
	public static int rule = 5;
	
    private ConnectDB conn;
    /**
     * Shared by refresh, refreshOne, the create handler and setsend; each query replaces the
     * previous result set here.
     */
    private ResultSet rs = null;
    LogWriter log;
    
    //структура объектов:
    private DefaultMutableTreeNode top = new DefaultMutableTreeNode("Список");
    /**
     * Tree depth is fixed: the root has group nodes as children and user nodes as grandchildren,
     * so a selection path of length 3 is a user.
     */
    private JTree tree = new myJTree(top);
    private JScrollPane jsp = new JScrollPane(tree);
    
    public JButton bNew = new JButton("Создать");
    public JButton bEdit = new JButton("Изменить");
    public JButton bEditPass = new JButton("Изменить пароль");
    public JButton bDel = new JButton("Удалить");
    public JButton bSetSend = new JButton("Сообщения");
    public JLabel lbl1 = new JLabel("Имя пользователя :");
    /**
     * Holds the selected user's name; an empty text means no user is selected, and the edit,
     * delete and password handlers check exactly that.
     */
    public JLabel lbl2 = new JLabel();
    public JLabel lbl3 = new JLabel("Статус :");
    /**
     * Status text set by refreshOne; its first letter is read by the edit handler to preselect the
     * state combo box.
     */
    public JLabel lbl4 = new JLabel();
    public JLabel lbl5 = new JLabel("Почта :");
    public JLabel lbl6 = new JLabel();
    public JLabel lbl7 = new JLabel("Телефон :");
    public JLabel lbl8 = new JLabel();
    
    int iUserNum = -1;
    
    /**
     * Filled by refresh with one entry per group row; when it is empty, create and edit refuse to
     * open their forms.
     */
    private JComboBox jCBGroup = new JComboBox();
    /**
     * Used only by the create form; the edit form hides it because passwords change through the
     * separate password dialog.
     */
    private myJPassField jTFPass = new myJPassField(100);
    private myJTextField jTFName = new myJTextField(80, 0);
    private myJTextField jTFEmail = new myJTextField(80, 0);
    private myJTextField jTFPhone = new myJTextField(80, 0);
    private JComboBox jCBActic = new JComboBox(new String[] { "Активный","Заблокированный" });
    private JLabel jLN1 = new JLabel("Группа:");
    private JLabel jLN2 = new JLabel("Фамилия И.О.:");
    private JLabel jLN5 = new JLabel("Почта :");
    private JLabel jLN6 = new JLabel("Телефон :");
    private JLabel jLN3 = new JLabel("Пароль: ");
    private JLabel jLN4 = new JLabel("Состояние: ");
    /**
     * Seven rows of two cells, but only six label/field pairs are added, so the last row stays
     * empty.
     */
    private JPanel jPInsert = new JPanel( new GridLayout( 7, 2 ) );
    /**
     * One form panel reused by both the create and edit dialogs; jText at the bottom carries the
     * prompt that differs between them.
     */
    private JPanel jPAll = new JPanel( new BorderLayout() );
    private JLabel jText = new JLabel(" ");
    
    private JPanel jPIntName = new JPanel( new BorderLayout() );
    private JLabel LInName = new JLabel("Введите новый пароль:");
    private myJPassField TFInName = new myJPassField(100);
    
    /**
     * Database id of the selected user as text, set by refreshOne and cleared by refresh; it is
     * concatenated into the parameter SQL and gates the Messages button.
     */
    private String curid = "";
    private ActionListener al;
	/**
	 * One-shot timer: showConfirmDialog blocks, so the timer is started just before it and fires
	 * 250 ms later on the event thread while the dialog is open.
	 */
	private Timer timer;
    
    public pUser( ConnectDB conn, LogWriter log ){
    	// Column 2 (tree) and column 4 (details) share spare width, columns 5 to 7 are fixed 150px
    	// button columns; rows 2 to 13 hold label lines, row 14 absorbs spare height, rows 16 and
    	// 18 hold buttons.
    	this.setLayout(new FormLayout("5px,fill:100px:grow(1),5px,fill:1px:grow(1),150px,150px,150px,5px", "5px,20px,20px,20px,20px,20px,20px,20px,20px,20px,20px,20px,20px,fill:1px:grow(1),5px,20px,5px,20px,5px"));
    	
        this.conn = conn;
        this.log = log;
        
        bNew.setMargin(new Insets(1, 1, 1, 1));
        bNew.setIcon(Config.icon_add_user);
        bEdit.setMargin(new Insets(1, 1, 1, 1));
        bEdit.setIcon(Config.icon_edit_user);
        bDel.setMargin(new Insets(1, 1, 1, 1));
        bDel.setIcon(Config.icon_del_user);
        bSetSend.setMargin(new Insets(1, 1, 1, 1));
        bEditPass.setMargin(new Insets(1, 1, 1, 1));
        bEditPass.setIcon(Config.icon_pass_user);

        jPIntName.add(LInName, BorderLayout.NORTH);
        jPIntName.add(TFInName, BorderLayout.CENTER);

        jPInsert.add(jLN1);jPInsert.add(jCBGroup);
        jPInsert.add(jLN2);jPInsert.add(jTFName);
        jPInsert.add(jLN5);jPInsert.add(jTFEmail);
        jPInsert.add(jLN6);jPInsert.add(jTFPhone);
        jPInsert.add(jLN3);jPInsert.add(jTFPass);
        jPInsert.add(jLN4);jPInsert.add(jCBActic);

        jText.setPreferredSize(new Dimension(0,24));
        jText.setHorizontalAlignment(SwingConstants.CENTER);
        jText.setVerticalAlignment(SwingConstants.CENTER);
        jPAll.add(jText, BorderLayout.SOUTH);
        jPAll.add(jPInsert, BorderLayout.CENTER);

        //Focus the password field once the dialog is shown
		al = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				TFInName.requestFocusInWindow();
			}
		};
		timer = new Timer(250, al);
		timer.setRepeats(false);
        
        // The tree spans column 2 from row 2 down through row 18, beside every label and button
        // row.
        this.add(jsp, new CellConstraints( 2, 2, 1, 17, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bNew, new CellConstraints( 5, 18, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bEdit, new CellConstraints( 6, 18, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        // The password button spans columns 6 and 7 of row 16, next to the Messages button in
        // column 5.
        this.add(bEditPass, new CellConstraints( 6, 16, 2, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bSetSend, new CellConstraints( 5, 16, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(bDel, new CellConstraints( 7, 18, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl1, new CellConstraints( 4, 2, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl2, new CellConstraints( 4, 3, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl3, new CellConstraints( 4, 5, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl4, new CellConstraints( 4, 6, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl5, new CellConstraints( 4, 8, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl6, new CellConstraints( 4, 9, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl7, new CellConstraints( 4, 11, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
        this.add(lbl8, new CellConstraints( 4, 12, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
                
        tree.addTreeSelectionListener(new TreeSelectionListener() {
    	  public void valueChanged(TreeSelectionEvent e) {
    		  // Details are cleared first so that picking a group node or losing the selection
    		  // leaves blank fields rather than the previous user's data.
    		  lbl1.setText("Имя пользователя: ");
    		  lbl2.setText("");
    		  lbl4.setText("");
    		  lbl6.setText("");
    		  lbl8.setText("");
    		  bDel.setText("Удалить");
    	      // refreshOne itself ignores nodes that are not at user depth.
    	      if( tree.getLastSelectedPathComponent() != null ) refreshOne();
    	  }
    	});

        
        bSetSend.addActionListener(new ActionListener(){
      	  public void actionPerformed( ActionEvent e ){
      	   // A non-empty curid means refreshOne found the user in the database.
      	   if( curid.length() > 0 ) setsend(curid);
      	   else JOptionPane.showMessageDialog(null, "Не выбран пользователь.", "Ошибка", JOptionPane.ERROR_MESSAGE);
      	  }});
        
        bEditPass.addActionListener(new ActionListener(){
        	  public void actionPerformed( ActionEvent e ){
        	   if( lbl2.getText().length() > 0 ){
        	    TFInName.setText("");
        	    timer.start();
        	    // OK_OPTION and YES_OPTION share the value 0 in Swing, so pressing Yes passes this
        	    // check.
        	    if(JOptionPane.showConfirmDialog(null, jPIntName, "Изменение пароля пользователя", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
        	     try {
        	      char[] password = TFInName.getPassword();
        	      // The user is identified by the name shown in lbl2, not by curid; both values
        	      // are passed through esc before being quoted.
        	      conn.ExecAsk("SELECT * FROM sf_do_user_list_pass_change('"+esc(lbl2.getText())+"','"+esc(String.valueOf(password))+"');");
        	      JOptionPane.showMessageDialog(null, "Пароль успешно изменён.", "", JOptionPane.PLAIN_MESSAGE);
        	     }
        	     catch (SQLException err) {if( err.getMessage().length() > 7 )JOptionPane.showMessageDialog(null, err.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE); log.writeOp(err.getMessage());}
        	    }
        	   }else JOptionPane.showMessageDialog(null, "Необходимо выбрать пользователя.", "Ошибка", JOptionPane.ERROR_MESSAGE);
        	  }});
        
        bNew.addActionListener(new ActionListener(){
      	  public void actionPerformed( ActionEvent e ){
      	   if( jCBGroup.getItemCount() == 0 ){
      	    JOptionPane.showMessageDialog(null, "Необходимо создать группу.", "Ошибка", JOptionPane.ERROR_MESSAGE);
      	   }else{
	      	   // The phone field starts as "+7"; tophone turns that bare prefix into an empty
	      	   // string, so leaving it untouched stores no phone.
	      	   jTFName.setText("");jTFEmail.setText("");jTFPhone.setText("+7");
	      	   jTFPass.setText("");jTFPass.setVisible(true);jLN3.setVisible(true);
	      	   jCBActic.setSelectedIndex(0); jCBGroup.setSelectedIndex(0);
	      	   jText.setText("Создать новую карточку?");
	      	   // The form is shown again after each validation message or database error, keeping
	      	   // the entered values; only a successful insert breaks out, and No or closing ends
	      	   // the loop.
	      	   while(JOptionPane.showConfirmDialog(null, jPAll, "Создание карточки пользователя", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
	      	    if( jTFName.getText().length() == 0 ) JOptionPane.showMessageDialog(null, "Не введены фамилия, И.О.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	      	    else if( String.valueOf(jTFPass.getPassword()).length() == 0 ) JOptionPane.showMessageDialog(null, "Не введен пароль.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	      	    else if( !is_mail(jTFEmail.getText()) ) JOptionPane.showMessageDialog(null, "Введен неправильный e-mail.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	      	    else if( !is_phone(tophone(jTFPhone.getText())) ) JOptionPane.showMessageDialog(null, "Введен неправильный телефон.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	      	    else{
	      	     try {
	      	      String id_user = "";
	      	      // The function's first column is read as the new user's id; the first state
	      	      // entry (index 0, active) is sent as 'true'.
	      	      rs = conn.QueryAsk("SELECT sf_do_user_list_add('"+esc(jTFName.getText())+"','"+esc(jCBGroup.getSelectedItem().toString())+"','"+esc(String.valueOf(jTFPass.getPassword()))+"','"+((jCBActic.getSelectedIndex() == 0)?"true":"false")+"')");
	      	      if( rs.next() ) id_user = rs.getString(1);
	      	      // Phone and e-mail rows are written only when an id came back, because they are
	      	      // keyed by that id.
	      	      if( id_user.length() > 0 ){
	      	       // Phone is stored as typ 0 in normalised form; for example "+7 (912) 345-67-89"
	      	       // becomes "+79123456789", 12 characters, which also passes is_phone.
	      	       if( tophone(jTFPhone.getText()).length() > 0 ) conn.Exec("INSERT INTO sd_user_list_param( id_shop, id_user, typ, val) VALUES (sf_get_cur_id_shop(), "+id_user+", 0, '"+tophone(jTFPhone.getText())+"')");
	      	       if( jTFEmail.getText().length() > 0 ) conn.Exec("INSERT INTO sd_user_list_param( id_shop, id_user, typ, val) VALUES (sf_get_cur_id_shop(), "+id_user+", 1, '"+esc(jTFEmail.getText())+"')");
	      	      }
	      	      JOptionPane.showMessageDialog(null, "Карточка успешно создана.", "", JOptionPane.PLAIN_MESSAGE); refresh();
	      	      break;
	      	     }
	      	     catch (SQLException err) {if( err.getMessage().length() > 7 )JOptionPane.showMessageDialog(null, err.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE); log.writeOp(err.getMessage());}
	      	    }
	      	   }
	      	  }
      	 }});
      
      
        bEdit.addActionListener(new ActionListener(){
      	  public void actionPerformed( ActionEvent e ){
      	   if( lbl2.getText().length() > 0 ){
      		if( jCBGroup.getItemCount() == 0 ){
        	   	    JOptionPane.showMessageDialog(null, "Необходимо создать группу.", "Ошибка", JOptionPane.ERROR_MESSAGE);
        	   	   }else{
	          	   // The form is prefilled from the detail labels, so it reflects the last
	          	   // refreshOne result rather than a fresh query.
	          	   jTFName.setText(lbl2.getText());jTFEmail.setText(lbl6.getText());jTFPhone.setText(lbl8.getText());
	          	   jTFPass.setText("");jTFPass.setVisible(false);jLN3.setVisible(false);
	          	   // Both "Активный" and "Активный(Удаленный)" start with 'А' and select index 0;
	          	   // "Заблокированный" selects index 1. lbl4 is set together with lbl2, so it is
	          	   // non-empty here.
	          	   jCBActic.setSelectedIndex(((lbl4.getText().charAt(0) == 'А')?0:1));
	          	   // Preselects the group named by the selected node's parent; if no entry
	          	   // matches, the combo keeps its current selection.
	          	   for(int i=0;i<jCBGroup.getItemCount();i++) if( jCBGroup.getItemAt(i).toString().equals(tree.getSelectionPath().getParentPath().getLastPathComponent().toString()) ) jCBGroup.setSelectedIndex(i);
	          	   jText.setText("Изменить карточку?");
	          	   while(JOptionPane.showConfirmDialog(null, jPAll, "Изменение карточки пользователя", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
	          	    if( jTFName.getText().length() == 0 ) JOptionPane.showMessageDialog(null, "Не введены Фамилия И.О.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	          	    else if( !is_mail(jTFEmail.getText()) ) JOptionPane.showMessageDialog(null, "Введен неправильный e-mail.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	          	    else if( !is_phone(tophone(jTFPhone.getText())) ) JOptionPane.showMessageDialog(null, "Введен неправильный телефон.", "Ошибка", JOptionPane.ERROR_MESSAGE);
	          	    else{
	          	     try {
	          	      // The old name from lbl2 identifies the user and the field supplies the new
	          	      // name.
	          	      conn.ExecAsk("SELECT * FROM sf_do_user_list_change('"+esc(lbl2.getText())+"','"+esc(jTFName.getText())+"','"+esc(jCBGroup.getSelectedItem().toString())+"','"+((jCBActic.getSelectedIndex() == 0)?"true":"false")+"')");
	          	      // Phone and e-mail are replaced by deleting both rows and re-inserting only
	          	      // the non-empty values, so clearing a field removes that row.
	          	      conn.Exec("DELETE FROM sd_user_list_param WHERE id_shop=sf_get_cur_id_shop() AND id_user="+curid+" AND typ IN (0,1)");
	          	      if( tophone(jTFPhone.getText()).length() > 0 ) conn.Exec("INSERT INTO sd_user_list_param( id_shop, id_user, typ, val) VALUES (sf_get_cur_id_shop(), "+curid+", 0, '"+tophone(jTFPhone.getText())+"')");
	          	      if( jTFEmail.getText().length() > 0 ) conn.Exec("INSERT INTO sd_user_list_param( id_shop, id_user, typ, val) VALUES (sf_get_cur_id_shop(), "+curid+", 1, '"+esc(jTFEmail.getText())+"')");
	          	      JOptionPane.showMessageDialog(null, "Карточка успешно создана.", "", JOptionPane.PLAIN_MESSAGE); refresh();
	          	      break;
	          	     }
	          	     catch (SQLException err) {if( err.getMessage().length() > 7 )JOptionPane.showMessageDialog(null, err.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE); log.writeOp(err.getMessage());}
	          	    }
	          	   }
        	   	    }
      	   }else JOptionPane.showMessageDialog(null, "Необходимо выбрать пользователя.", "Ошибка", JOptionPane.ERROR_MESSAGE);
      	  }});
      
        bDel.addActionListener(new ActionListener(){
      	  public void actionPerformed( ActionEvent e ){
      	   if( lbl2.getText().length() > 0 ){
      	    if(JOptionPane.showConfirmDialog(null, "Вы уверены, что хотите удалить пользователя '"+lbl2.getText()+"' ?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
      	     try {
      	      // The same function is called whether the button reads "Удалить" or "Восстановить";
      	      // the label only reflects the current deleted flag.
      	      conn.ExecAsk("SELECT * FROM sf_do_user_list_del('"+esc(lbl2.getText())+"')");
      	      JOptionPane.showMessageDialog(null, "Карточка успешно удалена.", "", JOptionPane.PLAIN_MESSAGE);
      	     }
      	     catch (SQLException err) {if( err.getMessage().length() > 7 )JOptionPane.showMessageDialog(null, err.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE); log.writeOp(err.getMessage());}
      	     // Runs after success and failure alike, rebuilding the tree and clearing the current
      	     // selection.
      	     refresh();
      	    }
      	   }else JOptionPane.showMessageDialog(null, "Необходимо выбрать пользователя.", "Ошибка", JOptionPane.ERROR_MESSAGE);
      	  }});
    }
    
    public void refresh(){
    	 top.removeAllChildren();
   	  // A fresh model over the emptied root replaces the old one, then reload makes the tree show
   	  // the empty root before rows are added.
   	  DefaultTreeModel model = new DefaultTreeModel(top);
   	  tree.setModel(model);
   	  model.reload(top);
   	  
   	  DefaultMutableTreeNode group = null;
   	  curid = "";
   	  jCBGroup.removeAllItems();
   	  try {
   		rs = conn.QueryAsk("SELECT * FROM sf_get_user_list()");
   		while (rs.next()) {
   	     // A first column of 0 marks a group row; any other value is a user appended under the
   	     // most recent group, so the function must list each group before its users.
   	     if (rs.getInt(1) == 0) {
   	      group = new DefaultMutableTreeNode(rs.getString(2));
   	      model.insertNodeInto(group, top, top.getChildCount());
   	      jCBGroup.addItem(rs.getString(2));
   	     } else model.insertNodeInto(new DefaultMutableTreeNode(rs.getString(2)), group, group.getChildCount());
   		}
   	  }
   	  catch (SQLException e) {
   		log.writeErr(e.getMessage());
   	  }
   	  // getRowCount is re-read each pass, so rows revealed by expanding a group are expanded in
   	  // turn.
   	  for(int i=0;i<tree.getRowCount();i++) tree.expandRow(i);
    }
    
    private void refreshOne(){
    	  // A path of length 3 (root, group, user) is the only case that loads details.
    	  if( tree.getSelectionPath().getPath().length == 3 ){
    	   String selectedNode = tree.getLastSelectedPathComponent().toString();
    	   try {
    	    // The CTE holds this shop's phone and e-mail rows; e-mail (typ 1) becomes column 5 and
    	    // phone (typ 0) column 6, each as an empty string when the user has none.
    	    rs = conn.QueryAsk("WITH a AS (SELECT id_user, typ, val FROM sd_user_list_param WHERE typ IN (0,1) AND id_shop=sf_get_cur_id_shop())  SELECT id_o, otitle, del, act, CASE WHEN a.val IS NULL THEN '' ELSE a.val END, CASE WHEN a2.val IS NULL THEN '' ELSE a2.val END  FROM sf_get_user_list_info('"+esc(selectedNode)+"') LEFT JOIN a ON id_o=a.id_user AND a.typ=1 LEFT JOIN a as a2 ON id_o=a2.id_user AND a2.typ=0");
    	    if( rs.next() ){
    	     lbl1.setText("Имя пользователя("+rs.getString(1)+"):");curid = rs.getString(1);
    	     lbl2.setText(rs.getString(2));
    	     // Column 3 is the deleted flag, so deleted users get a "Восстановить" button label.
    	     bDel.setText(((!rs.getBoolean(3))?"Удалить":"Восстановить"));
    	     // Column 4 is the active flag: active and not deleted gives "Активный", active and
    	     // deleted gives "Активный(Удаленный)", inactive gives "Заблокированный".
    	     lbl4.setText(((rs.getBoolean(4))?((!rs.getBoolean(3))?"Активный":"Активный(Удаленный)"):"Заблокированный"));
    	     
    	     lbl6.setText(rs.getString(5));lbl8.setText(rs.getString(6));
    	    }
    	   }
    	   catch (SQLException e) {
    		log.writeErr(e.getMessage());
    	   }
    	  }
    }
    
    private boolean is_mail(String mail){
		if( mail.length() == 0 ) return true;
		if( mail.indexOf('@') == -1 ) return false;
		if( mail.indexOf('.') == -1 ) return false;
		return true;
	}
	
	private boolean is_phone(String phone){
		// An empty number is accepted as no phone; otherwise it must begin with '+' and be exactly
		// 12 characters, as in "+79123456789".
		if( phone.length() == 0 ) return true;
		if( phone.indexOf('+') != 0 ) return false;
		if( phone.length() != 12 ) return false;
		return true;
	}
	
	private String tophone(String text){
		// The bare prefilled "+7" counts as no phone; any other text keeps only '+' and digits, so
		// "8 912" becomes "8912".
		if( text.equals("+7") ) return "";
		return text.replaceAll("[^+0123456789]", "");
	}
	
	// doubles single quotes so the text can be placed inside an SQL string literal
	private String esc(String text){
		if( text == null ) return null;
		return text.replace("'", "''");
	}
	
	/**
	 * Opens a modal dialog listing message types typ 100 to 300 for one user, with a checkbox per
	 * type, and writes only the changed checkboxes back on Apply.
	 */
	private void setsend(final String id_user){
   	 Object[] columnNames = {"Идентификатор", "Наименование", "Использовать", "Контроль"};
   	 Object[][] rowData = {};
   	 final DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
   			// Only the checkbox columns can be edited; column 3 is also editable but has zero
   			// width.
   			public boolean isCellEditable(int rowIndex, int columnIndex) {
   				if(columnIndex == 0 || columnIndex == 1) return false;
   				else return true;
   			}
   			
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
   		
   		// Editor and renderer are chosen from each cell value's class, so the Boolean values in
   		// columns 2 and 3 get checkbox handling regardless of getColumnClass.
   		final JTable tbl = new JTable(model){
   			 public TableCellEditor getCellEditor(int row, int column) {
   		            TableCellEditor ret = getColumnModel().getColumn(column).getCellEditor();
   		            if (ret == null) ret = getDefaultEditor(getModel().getValueAt(row, column).getClass());
   		            return ret;
   		        }
   			 public TableCellRenderer getCellRenderer(int row, int column) {
   	            TableCellRenderer ret = getColumnModel().getColumn(column).getCellRenderer();
   	            if (ret == null) ret = getDefaultRenderer(getModel().getValueAt(row, column).getClass());
   	            return ret;
   	        }
   		};
   		
   		JScrollPane jScrollPane = new JScrollPane(tbl);
   		
   		// A width of 0 hides a column; columns 0 (typ) and 3 (stored state) stay in the model but
   		// are not visible.
   		final int[] oLenColumn = {0, 400, 100, 0};
           
    	// A modal dialog with no owner frame; setVisible at the end blocks until Apply or Reset
    	// disposes it.
    	final JDialog dlgsetsend = new JDialog((Frame) null, "Отправка сообщений", true);
    	dlgsetsend.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	dlgsetsend.setSize(new Dimension(650, 509));
    	dlgsetsend.setLocationRelativeTo(null);
    	dlgsetsend.setResizable(true);
    	
    	final JButton bApply = new JButton("Применить");
        final JButton bReset = new JButton("Сбросить");
        bApply.setMargin(new Insets(1, 1, 1, 1));
        bApply.setIcon(Config.icon_ok);
        bReset.setMargin(new Insets(1, 1, 1, 1));
        bReset.setIcon(Config.icon_cancel);
        
  	  	dlgsetsend.setLayout(new FormLayout("5px,fill:0px:grow(1),140px,140px,5px", "5px,fill:1px:grow(1),5px,20px,5px"));
        dlgsetsend.add(jScrollPane, new CellConstraints(2, 2, 3, 1, CellConstraints.FILL, CellConstraints.FILL));
        dlgsetsend.add(bApply, new CellConstraints(3, 4, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
        dlgsetsend.add(bReset, new CellConstraints(4, 4, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
   	  
      	 try {
      	  // A type is marked on when the user has any parameter row of that typ in this shop; the
      	  // stored val is not read.
      	  rs = conn.QueryAsk("SELECT a.typ, a.title, CASE WHEN b.val IS NULL THEN false ELSE true END FROM sd_user_list_param_type as a  LEFT JOIN (SELECT typ, val FROM sd_user_list_param WHERE id_shop=sf_get_cur_id_shop() AND id_user="+id_user+") as b ON a.typ=b.typ  WHERE a.typ>=100 AND a.typ<=300 ORDER BY a.typ");
      	  while (rs.next()) model.addRow(new Object[] {rs.getString(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(3)});
      	  model.newRowsAdded(new TableModelEvent(model));
      	 }
      	 catch (SQLException e2) {
      		 log.writeErr(e2.getMessage());
      	 }
      	 
      	 // column 3 holds the stored state; only rows whose column 2 differs are written
      	 bApply.addActionListener(new ActionListener(){
       		  public void actionPerformed( ActionEvent e ){ boolean ok = true;
       		   for( int i=0;i<tbl.getRowCount();i++ ){
       		    if( !tbl.getModel().getValueAt(i, 2).toString().equals(tbl.getModel().getValueAt(i, 3).toString()) ){
       		     // Boolean.toString gives "false" or "true", so 'f' means the box was cleared and
       		     // that typ's row is deleted; a checked box inserts a row with val '1'.
       		     if( tbl.getModel().getValueAt(i, 2).toString().charAt(0) == 'f' ) {
       		      try {conn.Exec("DELETE FROM sd_user_list_param WHERE id_shop=sf_get_cur_id_shop() AND id_user="+id_user+" AND typ="+tbl.getModel().getValueAt(i, 0)+";");
       		      }catch (SQLException e1) {ok = false;log.writeOp(e1.getMessage());break;}
       		     } else {
       		      try {conn.Exec("INSERT INTO sd_user_list_param (id_shop, id_user, typ, val) VALUES (sf_get_cur_id_shop(), "+id_user+", "+tbl.getModel().getValueAt(i, 0)+", '1');");
       		      }catch (SQLException e1) {ok = false;log.writeOp(e1.getMessage());break;}
       		     }
       		    }
       		   }
       		   if( ok ) JOptionPane.showMessageDialog(null, "Данные успешно сохранены.", "", JOptionPane.PLAIN_MESSAGE);
       		   else JOptionPane.showMessageDialog(null, "Ошибка сохранения данных.", "", JOptionPane.PLAIN_MESSAGE);
       		   // The dialog closes after either message.
       		   dlgsetsend.dispose();
       		  }});
      	 
      	 bReset.addActionListener(new ActionListener(){
       		  public void actionPerformed( ActionEvent e ){
       			  dlgsetsend.dispose();
           		  }});
      	 
		// Applies oLenColumn: zero widths pin min, max and preferred to 0, other widths stay
		// resizable from 15px up.
		for( int i=0;i<4;i++){
	  	  TableColumn column = tbl.getColumnModel().getColumn(i);
	  	  if( oLenColumn[i] == 0 ){
	  		  column.setMinWidth(0);column.setMaxWidth(0);column.setPreferredWidth(0);
	  	  }else{
	  		  column.setMaxWidth(Integer.MAX_VALUE);column.setMinWidth(15);column.setPreferredWidth(oLenColumn[i]);}
	  	  }

      	 // Blocks here until the dialog is disposed.
      	 dlgsetsend.setVisible(true);
	
    }

}
