/*
 * Shows a panel with a tree of operator user groups and their users, loaded from the database, and
 * buttons that create, edit and delete or restore user cards through stored SQL functions.
 * refreshOper rebuilds the tree and the group combo box. Selecting a user leaf calls refreshOne,
 * which fills lbl2 with the user name, lbl4 with the status and sets the delete button text. The
 * edit and delete handlers act on the user named in lbl2, and the create and edit dialogs offer
 * only the groups refreshOper last loaded into jCBGroup.
 */
package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.AdminShop.mycomp.myJTree;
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
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class pOpers extends JPanel {
	private static final long serialVersionUID = 1L;
	
	public static String name="Операторы";
	public static int rule=24;

	private ConnectDB conn;
	private ResultSet rs = null;
	LogWriter log;

	private DefaultMutableTreeNode top	= new DefaultMutableTreeNode("Список");
	private JTree tree					= new myJTree(top);
	private JScrollPane jsp				= new JScrollPane(tree);

	public JButton bNew					= new JButton("Создать");
	public JButton bEdit				= new JButton("Изменить");
	public JButton bDel					= new JButton("Удалить");

	public JLabel lbl1					= new JLabel("Имя пользователя :");
	public JLabel lbl2					= new JLabel();
	public JLabel lbl3					= new JLabel("Статус :");
	public JLabel lbl4					= new JLabel();
	
	int iUserNum = -1;

	private JComboBox	jCBGroup		= new JComboBox();
	private myJTextField	jTFName		= new myJTextField(80,0);
	private JComboBox	jCBActic		= new JComboBox(new String[]{"Активный", "Заблокированный"});

	private JLabel jLN1					= new JLabel("Группа: ");
	private JLabel jLN2					= new JLabel("Фамилия И.О.: ");
	private JLabel jLN4					= new JLabel("Состояние: ");

	private JPanel jPInsert				= new JPanel(new GridLayout(5, 2));
	private JPanel jPAll				= new JPanel(new BorderLayout());
	private JLabel jText				= new JLabel(" ");

	public pOpers(ConnectDB conn, LogWriter log){
		// Columns are a 5px margin, the growing tree column, a gap, three 100px button columns and
		// a margin; only the tenth row grows, so the button row stays 20px high at the bottom.
		this.setLayout(new FormLayout("5px,fill:1px:grow(1),5px,100px,100px,100px,5px","5px,20px,20px,20px,20px,20px,20px,20px,20px,fill:1px:grow(1),5px,20px,5px,20px,5px"));
		this.conn = conn;
		this.log = log;

		bNew.setMargin(new Insets(1, 1, 1, 1));
		bNew.setIcon(Config.icon_add_user);

		bEdit.setMargin(new Insets(1, 1, 1, 1));
		bEdit.setIcon(Config.icon_edit_user);

		bDel.setMargin(new Insets(1, 1, 1, 1));
		bDel.setIcon(Config.icon_del_user);

		// The grid holds three label and field pairs; jPAll wraps it with the prompt text and is
		// passed as the message of the create and edit confirm dialogs.
		jPInsert.add(jLN1);
		jPInsert.add(jCBGroup);
		jPInsert.add(jLN2);
		jPInsert.add(jTFName);
		jPInsert.add(jLN4);
		jPInsert.add(jCBActic);

		jText.setPreferredSize(new Dimension(0,24));
		jText.setHorizontalAlignment(SwingConstants.CENTER);
		jText.setVerticalAlignment(SwingConstants.CENTER);

		jPAll.add(jText, BorderLayout.SOUTH);
		jPAll.add(jPInsert, BorderLayout.CENTER);
		
		// The tree starts at column 2, row 2 and spans 13 rows, so it ends at row 14, the same row
		// as the three buttons.
		this.add(jsp, new CellConstraints(2, 2, 1, 13, CellConstraints.FILL, CellConstraints.FILL));
		this.add(bNew, new CellConstraints(4, 14, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(bEdit, new CellConstraints(5, 14, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(bDel, new CellConstraints(6, 14, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		
		this.add(lbl1, new CellConstraints(4, 2, 3, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(lbl2, new CellConstraints(4, 3, 3, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(lbl3, new CellConstraints(4, 5, 3, 1, CellConstraints.FILL, CellConstraints.FILL));
		this.add(lbl4, new CellConstraints(4, 6, 3, 1, CellConstraints.FILL, CellConstraints.FILL));

		// Labels are cleared before loading, so picking a group node or clearing the selection
		// leaves lbl2 empty, and the edit and delete buttons then refuse to act.
		tree.addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e){
				lbl1.setText("Имя пользователя: ");
				lbl2.setText("");
				lbl4.setText("");
				bDel.setText("Удалить");

				if (tree.getLastSelectedPathComponent() != null) refreshOne();
			}
		});

		// Must run before the buttons are used, since it is the only place jCBGroup gets its
		// items.
		refreshOper();

		bNew.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// An empty combo box means the query found no group whose title matches the
				// operator pattern.
				if(jCBGroup.getItemCount()==0){
					JOptionPane.showMessageDialog(null, "Необходимо создать группу.","Ошибка", JOptionPane.ERROR_MESSAGE);
				}else{
					jTFName.setText("");
					jCBActic.setSelectedIndex(0);
					jCBGroup.setSelectedIndex(0);
					jText.setText("Создать новую карточку?");

					// The dialog reopens with the entered values after an empty name or an SQL
					// error; a successful call breaks out, and No or closing the dialog ends the
					// loop. OK_OPTION and YES_OPTION share the value 0.
					while(JOptionPane.showConfirmDialog(null, jPAll, "Создание карточки пользователя", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
						if(jTFName.getText().length()==0){
							JOptionPane.showMessageDialog(null, "Не введены фамилия, И.О.","Ошибка", JOptionPane.ERROR_MESSAGE);
						}else{
							try{
								// The third argument is always the literal 'operuser'; combo index
								// 0 ("Активный") sends 'true', index 1 sends 'false'.
								conn.ExecAsk("SELECT * FROM sf_do_user_list_add('"+quote(jTFName.getText())+"'," +
										"'"+quote(jCBGroup.getSelectedItem().toString())+"'," +
										"'operuser'," +
										"'"+(jCBActic.getSelectedIndex()==0 ? "true" : "false")+"')");

								JOptionPane.showMessageDialog(null, "Карточка успешно создана.","", JOptionPane.PLAIN_MESSAGE);
								refreshOper();
								break;
							}catch (SQLException se){
								// The first seven characters of the driver message are dropped, so
								// "ERROR: name exists" is shown as "name exists"; shorter messages
								// are only logged.
								if(se.getMessage().length()>7){
									JOptionPane.showMessageDialog(null, se.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
								}
								log.writeOp(se.getMessage());
							}
						}
					}
				}
			}
		});

		bEdit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// A non-empty lbl2 means refreshOne loaded a user leaf.
				if(lbl2.getText().length()>0){
					if(jCBGroup.getItemCount()==0){
						JOptionPane.showMessageDialog(null, "Необходимо создать группу.", "Ошибка", JOptionPane.ERROR_MESSAGE);
					}else{
						jTFName.setText(lbl2.getText());
						// Only the first letter is checked: "Активный" selects index 0, while
						// "Заблокированный" and "Удаленный" both select index 1.
						jCBActic.setSelectedIndex(lbl4.getText().charAt(0)=='А' ? 0 : 1);
						
						// Picks the combo entry equal to the selected node's parent group; with no
						// match the previous selection stays, and with duplicates the last match
						// wins.
						for(int x=0; x<jCBGroup.getItemCount(); x++)
							if(jCBGroup.getItemAt(x).toString().equals(tree.getSelectionPath().getParentPath().getLastPathComponent().toString()))
								jCBGroup.setSelectedIndex(x);

						jText.setText("Изменить карточку?");

						while(JOptionPane.showConfirmDialog(null, jPAll, "Изменение карточки пользователя", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
							if(jTFName.getText().length()==0){
								JOptionPane.showMessageDialog(null, "Не введены Фамилия И.О.","Ошибка", JOptionPane.ERROR_MESSAGE);
							}else{
								try{
									// The old name from lbl2 identifies the record, and the text
									// field supplies the new name.
									conn.ExecAsk("SELECT * FROM sf_do_user_list_change('"+quote(lbl2.getText())+"','"+quote(jTFName.getText())+"'," +
											"'"+quote(jCBGroup.getSelectedItem().toString())+"'," +
											"'"+(jCBActic.getSelectedIndex()==0 ? "true" : "false")+"')");

									JOptionPane.showMessageDialog(null, "Карточка успешно создана.","", JOptionPane.PLAIN_MESSAGE);
									refreshOper();
									break;
								}catch (SQLException se){
									if(se.getMessage().length()>7){
										JOptionPane.showMessageDialog(null, se.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
									}
									log.writeOp(se.getMessage());
								}
							}
						}
					}
				}else{
					JOptionPane.showMessageDialog(null, "Необходимо выбрать пользователя.", "Ошибка", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		bDel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(lbl2.getText().length()>0){
					// The same delete function runs whether the button reads "Удалить" or
					// "Восстановить".
					if(JOptionPane.showConfirmDialog(null,"Вы уверены, что хотите удалить пользователя '"+lbl2.getText()+"' ?","Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION){
							try{
								conn.ExecAsk("SELECT * FROM sf_do_user_list_del('"+quote(lbl2.getText())+"')");
								JOptionPane.showMessageDialog(null, "Карточка успешно удалена.","", JOptionPane.PLAIN_MESSAGE);
							}catch (SQLException e1){
								if(e1.getMessage().length()>7){
									JOptionPane.showMessageDialog(null, e1.getMessage().substring(7), "Ошибка", JOptionPane.ERROR_MESSAGE);
								}
								log.writeOp(e1.getMessage());
							}
							// The tree is rebuilt even after a failed call, and loading a new
							// model clears the selection, which empties the labels through the
							// selection listener.
							refreshOper();
					}
				}else{
					JOptionPane.showMessageDialog(null, "Необходимо выбрать пользователя.", "Ошибка", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	// Doubles single quotes so the value stays inside an SQL string literal
	private static String quote(String value){
		return value == null ? null : value.replace("'", "''");
	}

	public void refreshOper(){
		DefaultMutableTreeNode new_node = null;

		top.removeAllChildren();

		// A fresh model wraps the same root on each refresh, and reload makes the tree drop the
		// removed children at once.
		DefaultTreeModel dtm = new DefaultTreeModel(top);
		tree.setModel(dtm);
		dtm.reload(top);

		jCBGroup.removeAllItems();

		try{
			// Rows with tt 0 are groups of the current shop whose upper-cased title contains
			// ОПЕРАТОР or OPER; rows with tt 1 are non-deleted users of those groups, carrying
			// their group id as id. Sorting by id, then tt, puts each group just before its users.
			rs = conn.QueryAsk(
				"SELECT tt, id, title, id_shop FROM (" +
				"(select 0 as tt, id           , title, id_shop FROM sd_group_user WHERE id_shop=sf_get_cur_id_shop() AND UPPER(title) SIMILAR TO ('%ОПЕРАТОР%|%OPER%') ORDER BY id ASC)" +
				" UNION " +
				"(SELECT 1 as tt, id_group_user as id, title, id_shop FROM sd_user_list WHERE id_group_user IN (SELECT id FROM sd_group_user WHERE id_shop=sf_get_cur_id_shop() AND UPPER(title) SIMILAR TO ('%ОПЕРАТОР%|%OPER%')) AND id_shop=sf_get_cur_id_shop() AND deleted=false ORDER BY id ASC)" +
				") as l ORDER BY id, tt");

			// new_node keeps the last group read, and each user row is attached to it; rows
			// (0,5,"Операторы") then (1,5,"Иванов") put Иванов under Операторы.
			while(rs.next()){
				if(rs.getInt(1)==0){
					new_node = new DefaultMutableTreeNode(rs.getString(3));
					dtm.insertNodeInto(new_node, top , top.getChildCount());
					jCBGroup.addItem(rs.getString(3));
				}else{
					dtm.insertNodeInto(new DefaultMutableTreeNode(rs.getString(3)), new_node, new_node.getChildCount());
				}
			}
		}catch (SQLException se){
			log.writeErr(se.getMessage());
		}
		
		// Expanding a row adds its children as rows, and getRowCount is read again on each pass,
		// so the loop also reaches and expands newly shown rows.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	private void refreshOne(){
		String selectedNode;

		// A path of length 3 is root, group and user, so only user leaves are queried; the root
		// and group nodes leave the labels as the listener cleared them.
		if(tree.getSelectionPath().getPath().length==3){
			selectedNode = tree.getLastSelectedPathComponent().toString();

			try{
				rs = conn.QueryAsk("SELECT * FROM sf_get_user_list_info('"+quote(selectedNode)+"')");

				// Column 1 goes into the label heading, column 2 is the user name, column 3 is the
				// deleted flag and column 4 is the active flag; with no row returned, the labels
				// stay empty.
				if(rs.next()){
					lbl1.setText("Имя пользователя("+rs.getString(1)+"):");
					lbl2.setText(rs.getString(2));

					bDel.setText(rs.getBoolean(3)==false ? "Удалить" : "Восстановить");

					// Active and not deleted reads "Активный", active and deleted reads
					// "Удаленный", and any inactive user reads "Заблокированный" whatever the
					// deleted flag.
					lbl4.setText(rs.getBoolean(4)==true
							? rs.getBoolean(3)==false ? "Активный" : "Удаленный"
							: "Заблокированный");
				}
			}catch (SQLException se){
				log.writeErr(se.getMessage());
			}
		}
	}
}
