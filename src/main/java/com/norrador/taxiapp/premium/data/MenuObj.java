/*
 * Plain holder for one menu entry: main text, sub text, an id, and divider and current-screen
 * flags.
 */
package com.norrador.taxiapp.premium.data;

public class MenuObj
{
	public String MenuText;
	public String SubText;
	public int MenuId;
	public boolean IsDivider;
	public boolean IsCurrentScreen;

	public MenuObj()
	{
		MenuText = "";
		SubText = "";
		MenuId = 0;
		IsDivider = false;
		IsCurrentScreen = false;
	}

}
