package com.selbetor.AdminShop.mycomp;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

/**
 * Password field that stops typing at len characters, the same way as myJTextField.
 */
public class myJPassField extends JPasswordField {
	private static final long serialVersionUID = 1L;

	public myJPassField(final int len){
		this.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
		       if (getPassword().length >= len){
		    	   e.setKeyChar((char)12);
		       }
			}
		});
	}
}
