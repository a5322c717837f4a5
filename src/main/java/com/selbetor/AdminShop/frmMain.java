/*
 * Builds the main window as a tabbed pane whose tabs depend on the user's rights read from the
 * database. The constructor first loads the rights into bRule with getRule and the
 * station-settings flag with getAccessChange. Only then does it create each panel whose rule index
 * is set, passing every panel the shared connection and log writer. The order of the panel.add
 * calls fixes the tab order. Closing the window asks for confirmation, while the File menu exits
 * without asking.
 */
package com.selbetor.AdminShop;

import com.selbetor.AdminShop.panel.pConfig;
import com.selbetor.AdminShop.panel.pGroup;
import com.selbetor.AdminShop.panel.pGroupAccAZS;
import com.selbetor.AdminShop.panel.pGroupAccGrpAZS;
import com.selbetor.AdminShop.panel.pGroupShop;
import com.selbetor.AdminShop.panel.pInStore;
import com.selbetor.AdminShop.panel.pKassa;
import com.selbetor.AdminShop.panel.pLog;
import com.selbetor.AdminShop.panel.pOpers;
import com.selbetor.AdminShop.panel.pPlace;
import com.selbetor.AdminShop.panel.pShop;
import com.selbetor.AdminShop.panel.pTank;
import com.selbetor.AdminShop.panel.pUser;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.INIFile;
import com.selbetor.func.LogWriter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class frmMain extends JFrame
{	
	private static final long serialVersionUID = 1L;
	private ConnectDB conn;//объект для соединения с базой данных
	private ResultSet rs=null;
	/**
	 * Passed in from the login form and used as the argument of the rights query.
	 */
	int iUserNum = -1;
	INIFile loadini = null;
	LogWriter log;
	private JMenuBar menuBar 		= new JMenuBar();//пункты меню
	private JMenu menuFile 			= new JMenu("Файл");
	private JMenuItem menuFileExit	= new JMenuItem("Выход");
	private JMenu menuHelp 			= new JMenu("Помощь");
	private JMenuItem menuHelpAbout	= new JMenuItem("О программе");
	private JTabbedPane panel		= new JTabbedPane();//панель закладок
	/**
	 * If getRule fails before replacing this array, every entry stays false and no tab is created.
	 */
	private boolean[] bRule = new boolean[pPlace.rule+1];//массив с доступом к правам; пока они не прочитаны - ни одного (правило pPlace наибольшее)
	/**
	 * Defaults to true; only getAccessChange can clear it, and it is passed to pConfig and pShop.
	 */
	private boolean bMakeChange = true;// флаг разрешающий изменять настройки станций
	private pConfig pCfg;
	private pShop pShp;
	private pGroup pGrp;
	private pUser pUsr;
	private pKassa pKss;
	private pLog pLg;
	private pOpers pOprs;
	private pGroupShop pGrpShop;
	private pInStore pInSt;
	private pPlace pPl;
	private pTank pTnk;
	private pGroupAccAZS pGrpAccAZS;
	private pGroupAccGrpAZS pGrpAccGrpAZS;

	public frmMain(ConnectDB conn_, LogWriter log_, int iUserNum_, int mode)
	{
		super(Config.logo_title);
		conn = conn_;//сохраняем ссылку на объект соединения
		log = log_;//сохраняем ссылку на утилиту записи лога
		iUserNum = iUserNum_;
		setSize(800,600);//задаем размеры главного окна
		setLocationRelativeTo(null);//окно по центру экрана
		// With this setting the windowClosing handler below decides: only a Yes answer exits, and
		// otherwise the window stays open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);//закрытие главного окна программы - закрытие окна не происходит
		//Добавление пунктов меню
		setJMenuBar(menuBar);
		menuFile.add(menuFileExit);
		menuBar.add(menuFile);
		menuHelp.add(menuHelpAbout);
		menuBar.add(menuHelp);

		//Выход из приложения "Выход"
		menuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Exits at once, without the confirmation that closing the window asks for.
				System.exit(0);
			}});
		//Окно "О программе"
		menuHelpAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JOptionPane.showMessageDialog(null, new frmAbout(),"О программе",JOptionPane.PLAIN_MESSAGE);
			}});
		addWindowListener(new WindowListener() {//Выход из приложения
			public void windowActivated(WindowEvent arg0) {}
			public void windowClosed(WindowEvent arg0) {}
			public void windowClosing(WindowEvent arg0) {
				int res =JOptionPane.showConfirmDialog(null,"Закончить работу с программой '"+Config.logo_title+"' ?","Подтверждение", JOptionPane.YES_NO_OPTION);
				if (res==JOptionPane.YES_OPTION) System.exit(0);
			}
			public void windowDeactivated(WindowEvent arg0) {}
			public void windowDeiconified(WindowEvent arg0) {}
			public void windowIconified(WindowEvent arg0) {}
			public void windowOpened(WindowEvent arg0) {}
		});
		
		//Добавление страниц в главную панель
		getRule();
		getAccessChange();
		if(bRule[pConfig.rule]) { pCfg = new pConfig(conn,log,mode, bMakeChange);			panel.add(pConfig.name, pCfg);}
		if(bRule[pShop.rule]) 	{ pShp = new pShop(conn,log,bMakeChange);					panel.add(pShop.name, pShp);}
		// pUser is created first because pGroup takes it as an argument; both tabs depend on the
		// single pGroup rule, and the group tab comes first.
		if(bRule[pGroup.rule]) 	{ pUsr = new pUser(conn,log);pGrp = new pGroup(conn,log,pUsr);	panel.add(pGroup.name, pGrp); panel.add(pUser.name, pUsr);}
		if(bRule[pKassa.rule]) 	{ pKss = new pKassa(conn,log);								panel.add(pKassa.name, pKss);}
		if(bRule[pTank.rule])	{ pTnk = new pTank(conn,log);								panel.add(pTank.name, pTnk);}
		if(bRule[pLog.rule])	{ pLg = new pLog(conn,log);									panel.add(pLog.name, pLg);}
		if(bRule[pOpers.rule])	{ pOprs = new pOpers(conn,log);								panel.add(pOpers.name, pOprs);}
		if(bRule[pGroupShop.rule])		{ pGrpShop = new pGroupShop(conn,log);				panel.add(pGroupShop.name, pGrpShop);}
		if(bRule[pGroupAccAZS.rule])	{ pGrpAccAZS = new pGroupAccAZS(conn,log);			panel.add(pGroupAccAZS.name, pGrpAccAZS);}
		if(bRule[pGroupAccGrpAZS.rule])	{ pGrpAccGrpAZS = new pGroupAccGrpAZS(conn,log);	panel.add(pGroupAccGrpAZS.name, pGrpAccGrpAZS);}
		if(bRule[pInStore.rule])		{ pInSt = new pInStore(conn,log);					panel.add(pInStore.name, pInSt);}
		if(bRule[pPlace.rule])	{ pPl = new pPlace(conn,log);panel.add(pPlace.name, pPl);}
		
		this.setLayout(new BorderLayout());
		this.add(panel);
		this.setVisible(true);
	}//method frmMain(ConnectDB conn_, LogWriter log_, int iUserNum_, int mode)
	//функция получения прав на вкладки
	private void getRule()
	{
		try
		{
			// The user number is sent as a quoted string literal inside the query text.
			rs = conn.QueryAsk("SELECT * FROM sf_get_user_list_rule('"+iUserNum+"')");
			rs.last();
			// The array size comes from the first column of the last row, so rows are expected in
			// rule order; e.g. rows numbered 1 to 12 give 13 slots, and slot 0 stays false unless
			// a row has rule 0.
			bRule=new boolean[rs.getInt(1)+1];//массив на число ограничений
			rs.beforeFirst();
			// A second column of 0 means no access and any other value grants the tab; rule
			// numbers missing from the result stay false.
			while (rs.next()){bRule[rs.getInt(1)]=rs.getInt(2)==0?false:true;}
		}
		catch (SQLException e) {
			// As in the login form, the shown message drops its first seven characters, while the
			// full text goes to the log.
			if (e.getMessage().length()>7)
				JOptionPane.showMessageDialog(null, e.getMessage().substring(7),"Ошибка",JOptionPane.ERROR_MESSAGE);
			log.writeOp(e.getMessage());}
	}//method getRule()
	private void getAccessChange()
	{
		/*
		 *  идентификаторы переменных
			129) флаг разрешающий изменять настройки станций
		 */
		try
		{
		
			// Builds a one-column table from the array of setting ids and asks
			// sf_get_one_local_conf for each one; adding an id to the array needs a matching
			// switch case below.
			rs = conn.QueryAsk("SELECT a.id, sf_get_one_local_conf(a.id) FROM (SELECT unnest(ARRAY[129]::integer[]) as id) as a");

			while (rs.next())
			{
				// A null setting leaves the current default in place.
				if (rs.getString(2) == null) // пропускаем пустые значения
					continue;
				
				switch (rs.getInt(1))
				{
					// Only the exact text "0" keeps the change right; any other value, such as
					// "1", turns it off.
					case (129): bMakeChange = rs.getString(2).equals("0"); //если не 0 - нет прав
					break;
				}
			}
		}
		catch (SQLException e) 
		{
			if (e.getMessage().length()>7)
				JOptionPane.showMessageDialog(null, e.getMessage().substring(7),"Ошибка",JOptionPane.ERROR_MESSAGE);
			// On failure bMakeChange keeps its current value, which is true unless a row had
			// already been read.
			log.writeOp(e.getMessage());
		}
	}
}//class frmMain
