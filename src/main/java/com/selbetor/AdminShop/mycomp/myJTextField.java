/*
 * A text field that filters typed characters by the `type` mode and blocks further input once
 * `len` characters are present. Mode 0 rejects colon, single quote and backslash. Mode 1 accepts
 * digits and backspace, mode 2 also accepts '.', and mode 3 accepts digits, backspace and 'A'–'U'.
 * A rejected key has its character replaced with code 12 in `keyTyped`, before the field inserts
 * it.
 */
package com.selbetor.AdminShop.mycomp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class myJTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public myJTextField (final int len,final int type){
		this.addKeyListener(new java.awt.event.KeyListener() {
			public void keyReleased(java.awt.event.KeyEvent e) {
				// Runs on key release, after the edit has reached the text, so the length is
				// current. For `len` 13, exactly 13 characters turn the field green, none turns it
				// white, and 5 turn it red.
				if(type==3){
					if(getText().length()==len){
						setBackground(Color.GREEN);
					}else if(getText().length()==0){
						setBackground(Color.WHITE);
					}else{
						setBackground(Color.RED);
					}
				}
				
			}
			public void keyTyped(KeyEvent e) {
				char c= e.getKeyChar();
		       if ((type==0) && ((c == ':') || (c == '\'') ||(c == '\\') ))
		        {
		          e.setKeyChar((char)12);  
		        }
		       if ((type==1) && ( ((c<'0') || (c>'9')) && (c!=KeyEvent.VK_BACK_SPACE) )){
			          e.setKeyChar((char)12);
			       }
		       if ((type==2) && (((c<'0') || (c>'9')) && (c!=KeyEvent.VK_BACK_SPACE) && (c!='.') )){
	 	          e.setKeyChar((char)12);
		       }
		       if ((type==3) && (((c<'0') || (c>'9')) && (c!=KeyEvent.VK_BACK_SPACE) && ((c<'A') || (c>'U')) )){
		 	          e.setKeyChar((char)12);
			       }
		       // Checked after the mode tests and applies in every mode, whatever key was typed.
		       if (getText().length()>= len){
		    	   e.setKeyChar((char)12); 
		       }
			}
			public void keyPressed(java.awt.event.KeyEvent e) {
			}
			
		});
		this.setPreferredSize(new Dimension(200, 0));
	}
	/**
	 * Applies the same key filtering as the first constructor but sets no background colours and
	 * no preferred size.
	 */
	public myJTextField(final int len,final int type, boolean bOnlyNum){
		this.addKeyListener(new java.awt.event.KeyListener() {
			public void keyReleased(java.awt.event.KeyEvent e) {
			}
			public void keyTyped(KeyEvent e) {
				char c= e.getKeyChar();
		       if ((type==0) && ((c == ':') || (c == '\'') ||(c == '\\') ))
		        {
		          e.setKeyChar((char)12);  
		        }
		       if ((type==1) && ( ((c<'0') || (c>'9')) && (c!=KeyEvent.VK_BACK_SPACE) )){
			          e.setKeyChar((char)12);
			       }
		       if ((type==2) && (((c<'0') || (c>'9')) && (c!=KeyEvent.VK_BACK_SPACE) && (c!='.') )){
	 	          e.setKeyChar((char)12);
		       }
		       if ((type==3) && (((c<'0') || (c>'9')) && (c!=KeyEvent.VK_BACK_SPACE) && ((c<'A') || (c>'U')) )){
		 	          e.setKeyChar((char)12);
			       }
		       if (getText().length()>= len){
		    	   e.setKeyChar((char)12); 
		       }
			}
			public void keyPressed(java.awt.event.KeyEvent e) {
			}
			
		});
	}
}
