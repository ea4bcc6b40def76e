/*
 * Inflates the game layout and owns one SensorHelper, built from the host activity and the
 * application's natural-orientation flag; the helper listens only between onResume and onPause.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.RemoteCtrApplication;
import com.garnorex.remotecontrolPRSE.generic.helpers.SensorHelper;

public class GameFragment extends Fragment
{

	private SensorHelper mSensorHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_game, container, false);

		// The helper is created here, so the resume and pause callbacks rely on onCreateView
		// having run first; the flag is the value SplashActivity stored with setOrientation.
		mSensorHelper = new SensorHelper(getActivity(),
				((RemoteCtrApplication) getActivity().getApplication()).isNormalPortraitState());

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mSensorHelper.startSensorListening();
	}

	@Override
	public void onPause()
	{
		mSensorHelper.stopSensorListening();
		super.onPause();
	}
}
