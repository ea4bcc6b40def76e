/*
 * Inflates the mouse layout and connects its touch area, two scroll areas and a click button. Each
 * resume registers both scroll areas as listeners of the mouse area, and each pause calls
 * resetAllListeners on it. The registrations therefore exist only while the fragment is in the
 * foreground. The button forwards a click to the mouse area.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.customclass.MouseArea;
import com.garnorex.remotecontrolPRSE.customclass.ScrollArea;

public class MouseFragment extends Fragment implements View.OnClickListener
{

	private MouseArea mouseArea;
	private ScrollArea scrollVertical;
	private ScrollArea scrollHorizontal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_mouse, container, false);

		mouseArea = (MouseArea) view.findViewById(R.id.mouseArea);
		scrollVertical = (ScrollArea) view.findViewById(R.id.scrollAreaV);
		scrollHorizontal = (ScrollArea) view.findViewById(R.id.scrollAreaH);

		Button buttonClick = (Button) view.findViewById(R.id.buttonClick);
		buttonClick.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Both scroll areas are added on every resume, so the reset in onPause must come before
		// the next resume adds the pair again.
		mouseArea.addMouseListener(scrollVertical);
		mouseArea.addMouseListener(scrollHorizontal);
	}

	@Override
	public void onPause()
	{
		mouseArea.resetAllListeners();
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// buttonClick is the only view given this listener in onCreateView, so this is the only
		// case the switch needs.
		case R.id.buttonClick:
			mouseArea.Click();
			break;
		}
	}
}
