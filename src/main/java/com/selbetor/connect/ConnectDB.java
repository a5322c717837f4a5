package com.selbetor.connect;

import com.selbetor.func.LogWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Соединение с базой данных PostgreSQL по строке соединения JDBC,
 * например jdbc:postgresql://127.0.0.1:5432/adminshop?user=postgres
 */
public class ConnectDB
{
	private Connection con = null;
	private String status = "";//пусто, если соединение установлено, иначе причина ошибки

	public ConnectDB(String path, String connectstr)
	{
		try
		{
			//в тексте ошибки только сообщение сервера, без места в функции (строка соединения может это изменить)
			Properties props = new Properties();
			props.setProperty("logServerErrorDetail", "false");
			con = DriverManager.getConnection(connectstr, props);
		}
		catch (SQLException e)
		{
			status = "Нет соединения с базой данных: " + e.getMessage();
			new LogWriter(path).writeErr(status);
		}
	}//method ConnectDB(String path, String connectstr)
	public String GetStatus()
	{
		return status;
	}//method GetStatus()
	//запрос, возвращающий прокручиваемый набор строк
	public ResultSet QueryAsk(String sql) throws SQLException
	{
		return con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
	}//method QueryAsk(String sql)
	//запрос, возвращаемые строки которого не нужны
	public void ExecAsk(String sql) throws SQLException
	{
		try (Statement st = con.createStatement())
		{
			st.execute(sql);
		}
	}//method ExecAsk(String sql)
	//INSERT, UPDATE или DELETE
	public int Exec(String sql) throws SQLException
	{
		try (Statement st = con.createStatement())
		{
			return st.executeUpdate(sql);
		}
	}//method Exec(String sql)
}//class ConnectDB
