package com.selbetor.func;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Запись в файл журнала: одна строка с датой и временем на каждую ошибку (ERR) или операцию (OP)
 */
public class LogWriter
{
	private String path;

	public LogWriter(String path)
	{
		this.path = path;
	}//method LogWriter(String path)
	public void writeErr(String text)
	{
		write("ERR", text);
	}//method writeErr(String text)
	public void writeOp(String text)
	{
		write("OP", text);
	}//method writeOp(String text)
	private synchronized void write(String type, String text)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + type + " " + String.valueOf(text).replace('\n', ' ') + System.lineSeparator();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8))
		{
			w.write(line);
		}
		catch (IOException e)
		{
			System.err.print(line);
		}
	}//method write(String type, String text)
}//class LogWriter
