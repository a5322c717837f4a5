package com.selbetor.func;

/**
 * Файл настроек. frmMain объявляет поле этого типа, но ничего у него не вызывает.
 */
public class INIFile
{
}//class INIFile
