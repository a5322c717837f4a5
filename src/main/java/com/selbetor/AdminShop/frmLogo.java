/*
 * Shows an undecorated splash window with the logo and opens the database connection. It then asks
 * for a user name and password in a modal dialog until the database accepts them or the user
 * cancels. The connection, the log writer, the returned user number and the mode from the command
 * line are then handed to frmMain. main parses the arguments and starts everything, and the
 * constructor runs the whole sequence on the calling thread, so it returns only after the main
 * window has been built.
 */
package com.selbetor.AdminShop;

import com.selbetor.AdminShop.mycomp.myJPassField;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;
import com.selbetor.func.func;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;

public class frmLogo extends JFrame
{
	private static final long serialVersionUID = 1L;
	private ConnectDB conn;//объект для соединения с базой данных
	/**
	 * Reused first for the user list and then for each login check result.
	 */
	private ResultSet rs=null;

	private Image image		= null;
	private JPanel lAll		= new JPanel();
	private JPanel lInsert	= new JPanel();
	private JLabel lUser	= new JLabel("Имя пользователя:  ");
	private JLabel lPass	= new JLabel("Пароль:  ");
	private JComboBox cbUser= new JComboBox();
	private myJPassField lIPass = new myJPassField(100);
	private JLabel lLab		= new JLabel("Введите имя пользователя и пароль:");
	/**
	 * Loop condition for the login dialog; it is set only when the login check returns a row.
	 */
	boolean bLogName = false;//Флаг проверки логина и пароля
	LogWriter log;
	/**
	 * Number of the logged-in user, read from the first column of the login check; it stays -1
	 * until then.
	 */
	int iUserNum = -1;

	ActionListener al;
    Timer timer;
	
	public frmLogo(String Path, String connectstr, int mode)
	{
		super(Config.logo_title);
		log = new LogWriter(Path);//создаем приложение для записи ошибок в файл
		setImageFile(Config.logo_file);
		setUndecorated(true);//отключение заголовка окна
		setSize(444,274);//размеры окна
		//Включение отображения русских слов
		UIManager.put("OptionPane.cancelButtonText", "Отмена");
		UIManager.put("OptionPane.noButtonText", "Нет");
		UIManager.put("OptionPane.okButtonText", "Ок");
		UIManager.put("OptionPane.yesButtonText", "Да");

		setLocationRelativeTo(null);//посередине экрана
		this.setVisible(true);
	    try {//небольшая пауза
			// The pause keeps the splash visible for 1.5 seconds before the connection attempt; an
			// interruption is only logged and the constructor carries on.
			Thread.sleep(1500);
		}
		catch (InterruptedException e) {log.writeErr("Ошибка паузы в frmLogo");}
		//Устанавливаем соединение с базой данных
		conn = new ConnectDB(Path, connectstr); //для соединения с database
		//проверяем на ошибку
		if (!conn.GetStatus().equals(""))
		{
			// A non-empty status string from ConnectDB is treated as a failed connection, so the
			// message is shown and the program exits before any login prompt.
			JOptionPane.showMessageDialog(null, conn.GetStatus(),"Ошибка",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		lInsert.setLayout(new GridLayout(2,2));//установка сетки
		lInsert.add(lUser);
		lInsert.add(cbUser);
		lInsert.add(lPass);
		lInsert.add(lIPass);
		lLab.setHorizontalAlignment(JLabel.CENTER);//выравнивание по центру
		// BorderLayout stretches the NORTH component across the full width, so the zero width is
		// ignored; doubling the height leaves a gap above the fields.
		lLab.setPreferredSize(new Dimension(0, lLab.getPreferredSize().height*2));
		lAll.setLayout(new BorderLayout());
		lAll.add(lLab,BorderLayout.NORTH);
		lAll.add(lInsert,BorderLayout.CENTER);

		 al = new ActionListener() {
		        @Override
		        public void actionPerformed(ActionEvent ae) {
		                cbUser.requestFocusInWindow();
		        }
		 };
		 // One-shot timer that moves focus to the user list 400 ms after it starts. It is started
		 // just before the modal dialog blocks, so it fires once the dialog is on screen, and it
		 // is restarted on every retry.
		 timer = new Timer(400, al);
		 timer.setRepeats(false);

		try
		{
			rs = conn.QueryAsk("SELECT * FROM sf_get_active_user_list(0)");
			// Only the first column of each row is used as the shown name. If the query fails the
			// list stays empty, and every OK press is then rejected by the check below.
			while (rs.next()){cbUser.addItem(rs.getString(1));}
		}
		catch (SQLException e) {log.writeOp(e.getMessage());}
		
		do{
			timer.start();

			// Any answer other than OK, including closing the dialog, ends the program.
			int res = JOptionPane.showConfirmDialog(null, lAll,"Вход в систему",JOptionPane.OK_CANCEL_OPTION);
			if (res == JOptionPane.OK_OPTION)
			{/* Проверка введеных значений на валидность. Если все правильно, то переход в основное 
			 * окно программы, в противном случае снова запрос на ввод логина и пароля */
				if (cbUser.getItemCount()>0 && lIPass.getPassword().length>0)
				{
					try
					{
						//экранируем обратные слэши и кавычки в значениях, подставляемых в запрос как E-строки
						String sUser = escapeLiteral(cbUser.getSelectedItem().toString());
						String sPass = escapeLiteral(new String(lIPass.getPassword()));
						// If no row comes back, bLogName stays false and the dialog reappears
						// without any message.
						rs = conn.QueryAsk("SELECT * FROM sf_do_login_check(0,E'"+sUser+"', E'"+sPass+"')");
						if (rs.next()) 
						{
							iUserNum = rs.getInt(1);
							bLogName = true;
						}
					}
					catch (SQLException e)
					{
						// The first seven characters of the message are dropped before it is
						// shown; shorter messages are only logged.
						if (e.getMessage().length()>7)
							JOptionPane.showMessageDialog(null, e.getMessage().substring(7),"Ошибка",JOptionPane.ERROR_MESSAGE);
						log.writeOp(e.getMessage());
					}
				}
				else 
					JOptionPane.showMessageDialog(null, "Необходимо ввести имя пользователя и пароль.","Ошибка",JOptionPane.ERROR_MESSAGE);
			}
			else System.exit(0);
		}
		while (bLogName==false);
		
		//Показываем главное окно программы
		this.setVisible(false);
			// The frmMain constructor builds and shows the main window; the splash frame is only
			// hidden, not disposed.
			new frmMain(conn, log, iUserNum, mode);
	}//method frmLogo()
	private static String escapeLiteral(String value)
	{
		// Doubles each backslash and each single quote so the value stays inside an E'...'
		// literal, e.g. a\b'c becomes a\\b''c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}//method escapeLiteral(String value)
	public void paint(Graphics g)
   	{
		// Paints only the logo image at the top-left corner without calling the superclass paint;
		// with no image nothing is drawn.
		if (image!=null)
			g.drawImage(image,0,0,null);
   	}//method paint(Graphics g)
	public void setImageFile(ImageIcon img) {
		// Stores the image taken from the icon and asks for a repaint; the constructor calls this
		// before the frame is shown.
		image=img.getImage();
		repaint();
	}//method setImageFile(ImageIcon img)
    public static void main(String[] args)
    {
		boolean errors=false;
    	String Path		= null;
    	String Connect	= null;
		int trafic		= 0;
    	
		// Each flag takes the next argument as its value, unknown arguments are skipped, and a
		// flag with nothing after it sets errors. Example: -l logs -c conndata gives Path "logs",
		// Connect "conndata" and trafic 0.
		if (args.length==0) errors=true;
		else
			for (int i=0; i<args.length; i++)
			{
				if (args[i].equals("-l"))
				{
					i++;
					if (i<args.length) Path = args[i];
					else errors=true;
				}
				else if (args[i].equals("-c"))
				{
					i++;
					if (i<args.length) Connect = args[i];
					else errors=true;
				}
				else if (args[i].equals("-t"))
				{
					i++;
					if (i<args.length) trafic = func.StrToInt(args[i]);
					else errors=true;
				}
			}
		// -l and -c are required and -t is optional; on failure two help lines are printed and the
		// program exits.
		if (errors==true || Path==null || Connect==null)
		{
			System.out.println(Text_RU.input_error_msg);
			System.out.println(Text_RU.input_error_msg2);
			System.exit(0);
		}
    	// trafic becomes the mode that frmMain passes on to pConfig.
    	new frmLogo(Path,Connect,trafic);
    }//method main(String[] args)
}//class frmLogo
