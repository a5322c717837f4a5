/*
 * Holds application-wide constants as public static fields: the version string, the window title
 * used by the login and main frames, the logo text, and the Swing icons. Each icon is loaded from
 * a classpath resource when the class is first initialized, so the first reference to any field
 * loads every image.
 */
package com.selbetor.AdminShop;

import javax.swing.ImageIcon;

public class Config 
{
	public static String version	= "5.6.0";//версия программы
	public static String logo_title = "Администратор магазина. Общая настройка."; //Название
	public static String logo_phone = "+7(000) 000-00-00"; //Номер телефон на логотипе
	public static String logo_firm	= "ЗАО \"Примерная фирма\""; //Название фирмы на логотипе
	/**
	 * Image that frmLogo.paint draws as the splash background; the leading slash makes the path
	 * absolute from the classpath root rather than relative to this package.
	 */
	public static ImageIcon logo_file	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/start_logo.png"));//Имя файла логотипа
	public static ImageIcon icon_user	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/user.png"));
	public static ImageIcon icon_group	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/group.png"));
	public static ImageIcon icon_comp	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/comp.png"));
	public static ImageIcon icon_add_user	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/add_user.png"));
	public static ImageIcon icon_edit_user	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/edit_user.png"));
	public static ImageIcon icon_del_user	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/delete_user.png"));
	public static ImageIcon icon_pass_user	= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/change_pass.png"));
	public static ImageIcon icon_ok			= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/ok.png"));
	public static ImageIcon icon_cancel		= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/cancel.png"));
	public static ImageIcon icon_add		= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/add.png"));
	public static ImageIcon icon_edit		= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/edit.png"));
	public static ImageIcon icon_remove		= new ImageIcon(Config.class.getResource("/com/selbetor/AdminShop/resource/remove.png"));

	/**
	 * Nothing to set up here because every member is static, so instances carry no state.
	 */
	public Config(){//конструктор
	}
}
