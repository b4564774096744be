package com.valmerex;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

public class AgendaTest extends AppTest {

	static File shots = new File("/tmp/issue7-shots");

	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) b.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	private MainActivity openAgenda() {
		MainActivity main = launch();
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.linearLayoutMain);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View b = rows.getChildAt(i).findViewById(R.id.imageButtonRow);
			if (Integer.valueOf(5).equals(b.getTag())) b.performClick();
		}
		AppDriver.run(4000);
		return main;
	}

	@Test
	public void explorePhone() {
		MainActivity main = openAgenda();
		AppDriver.screenshot(main, shots, "p1-agenda");
		System.out.println("DAYS " + texts(main.findViewById(R.id.linearLayoutSubcategoriesCategory)));
		System.out.println("EVENTS " + texts(main.findViewById(R.id.linearLayoutEvents)));
		System.out.println("FINISHED " + texts(main.findViewById(R.id.linearLayoutFinishedEvents)));
		System.out.println("TITLE " + ((TextView) main.findViewById(R.id.textViewTopTitle)).getText());
		LinearLayout fin = (LinearLayout) main.findViewById(R.id.linearLayoutFinishedEvents);
		fin.getChildAt(1).performClick();
		AppDriver.run(3000);
		AppDriver.screenshot(main, shots, "p2-event");
		System.out.println("TITLE " + ((TextView) main.findViewById(R.id.textViewTopTitle)).getText());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void exploreTablet() {
		MainActivity main = openAgenda();
		AppDriver.screenshot(main, shots, "t1-agenda");
		System.out.println("TDAYS " + texts(main.findViewById(R.id.linearLayoutSubcategoriesCategory)));
		System.out.println("TCELLS " + texts(main.findViewById(R.id.linearLayoutPointsOfInterest)));
		System.out.println("TTITLE " + ((TextView) main.findViewById(R.id.textViewTopTitle)).getText());
	}
}
