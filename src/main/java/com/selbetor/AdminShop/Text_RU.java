/*
 * Static Russian message strings printed when start-up arguments are wrong.
 */
package com.selbetor.AdminShop;

public class Text_RU
{
	public static String input_error_msg	= "Неверно заданы параметры запуска.";
	public static String input_error_msg2	= "Использование: -l <файл журнала> -c <строка соединения> [-t <режим>]";
}//class Text_RU
