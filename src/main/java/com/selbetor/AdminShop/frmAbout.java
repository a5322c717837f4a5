package com.selbetor.AdminShop;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

//Панель "О программе", показывается внутри окна сообщения
public class frmAbout extends JPanel
{
	private static final long serialVersionUID = 1L;

	public frmAbout()
	{
		super(new GridLayout(4,1));
		add(new JLabel(Config.logo_title));
		add(new JLabel("Версия: " + Config.version));
		add(new JLabel(Config.logo_firm));
		add(new JLabel("Телефон: " + Config.logo_phone));
	}//method frmAbout()
}//class frmAbout
