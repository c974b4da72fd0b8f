package com.uxcam.util;

import android.app.Dialog;
import android.content.Context;

/**
 * Holds a dialog and the choice the user made in it
 */
public class DialogController {
	
	public Dialog dialog;
	/**
	 * -1 means the user has made no choice.
	 */
	int choice=-1;
	boolean shown=false;
	public Context context;
	public DialogListener listener;
	protected static final String tag=DialogController.class.getSimpleName();
	public DialogController(Context context,DialogListener listener){
		this.context=context;
		this.listener=listener;
	}
	public final void dismiss(){
		if(dialog!=null){
			try{
				dialog.dismiss();			
			}catch(Exception ex){

			}
		}
		
	}
	/**
	 * Stores the user's choice, if one was made, in the preferences
	 */
	static void saveChoice(DialogController controller){
		// Choices 0, 1 and 2 are stored as they are; any other value except -1 is stored as 0.
		if(controller.choice!=-1){
			int value=0;
			switch(controller.choice){
				case 0:
					value=0;
					break;
				case 1:
					value=1;
					break;
				case 2:
					value=2;
					break;
				default:
					break;
			}
			new PreferenceStore(controller.context).putInt("ask_dialog_pref", value);
		}
	}
}
