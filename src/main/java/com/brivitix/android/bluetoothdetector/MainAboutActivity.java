/*
 * Shows the about screen: the layout is set once in onCreate, and each resume builds a short HTML
 * string and renders it into the text view with Html.fromHtml.
 */
package com.brivitix.android.bluetoothdetector;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class MainAboutActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_about);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		String strAboutInfo;
		TextView textAboutInfo;
		
		strAboutInfo = "<br></br>" 
				+ "* This application developed by <font color='blue'>Acme Labs.</font><br></br><br></br>";  
		strAboutInfo += "* It shall help the user to be notfified on Bluetooth connection events.<br></br><br></br>";
		strAboutInfo += "* For any suggestions and/or requests, please email us.<br></br><br></br>";
		
		textAboutInfo = findViewById(R.id.aboutthis_text_id);
		// SPANNABLE keeps the styled spans from the HTML, such as the font color.
		textAboutInfo.setText(Html.fromHtml(strAboutInfo), TextView.BufferType.SPANNABLE);
	}
}
