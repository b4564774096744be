package com.valmerex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class Issue4Explore extends AppTest {

	static File dir = new File("target/screens4");

	static View findTag(View v, Object tag) {
		if (tag.equals(v.getTag())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findTag(((ViewGroup) v).getChildAt(i), tag);
				if (f != null) return f;
			}
		}
		return null;
	}

	static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = shown(((ViewGroup) v).getChildAt(i), id);
				if (f != null) return f;
			}
		}
		return null;
	}

	static void dump(View v, String ind, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		sb.append(ind).append(v.getClass().getSimpleName());
		try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception e) {}
		if (v instanceof TextView) sb.append(" '").append(((TextView) v).getText()).append("'");
		sb.append(" ").append(v.getWidth()).append("x").append(v.getHeight()).append(" y=").append(v.getTop()).append("\n");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ", sb);
	}

	static void step(MainActivity main, String name) {
		AppDriver.screenshot(main, dir, name);
		StringBuilder sb = new StringBuilder();
		dump(main.getWindow().getDecorView(), "", sb);
		System.out.println("DUMP " + name + "\n" + sb);
	}

	@Test
	public void fib() {
		MainActivity main = launch();
		findTag(main.findViewById(R.id.linearLayoutMain), 7).performClick();
		AppDriver.run(3000);
		step(main, "30-fib");
		main.onBackPressed();
		AppDriver.run(1000);
		findTag(main.findViewById(R.id.linearLayoutMain), 3).performClick();
		AppDriver.run(3000);
		ViewGroup sel = (ViewGroup) shown(main.getWindow().getDecorView(), R.id.linearLayoutSubcategoriesCategory);
		sel.getChildAt(sel.getChildCount() - 2).performClick();
		AppDriver.run(3000);
		step(main, "31-route");
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge")
	public void fibTablet() {
		MainActivity main = launch();
		findTag(main.findViewById(R.id.linearLayoutMain), 7).performClick();
		AppDriver.run(3000);
		step(main, "40-fib");
		main.onBackPressed();
		AppDriver.run(1000);
		findTag(main.findViewById(R.id.linearLayoutMain), 3).performClick();
		AppDriver.run(3000);
		ViewGroup sel = (ViewGroup) shown(main.getWindow().getDecorView(), R.id.linearLayoutSubcategories);
		sel.getChildAt(sel.getChildCount() - 2).performClick();
		AppDriver.run(3000);
		step(main, "41-route");
	}

	@org.robolectric.annotation.Config(qualifiers = "xlarge")
	public void tablet() {
		MainActivity main = launch();
		step(main, "20-home");
		findTag(main.findViewById(R.id.linearLayoutMain), 1).performClick();
		AppDriver.run(3000);
		step(main, "21-category");
		ViewGroup list = (ViewGroup) shown(main.getWindow().getDecorView(), R.id.linearLayoutPointsOfInterest);
		list.getChildAt(2).performClick();
		AppDriver.run(3000);
		step(main, "22-place");
		Intent next;
		while ((next = shadowOf(main).getNextStartedActivity()) != null) System.out.println("STARTED " + next);
		main.onBackPressed();
		AppDriver.run(1000);
		step(main, "23-back");
	}

	public void explore() {
		MainActivity main = launch();
		findTag(main.findViewById(R.id.linearLayoutMain), 1).performClick();
		AppDriver.run(3000);
		ViewGroup list = (ViewGroup) shown(main.getWindow().getDecorView(), R.id.linearLayoutListPoi);
		list.getChildAt(1).findViewById(R.id.relativeLayoutContentRow).performClick();
		AppDriver.run(3000);
		step(main, "11-place");
		Intent next;
		while ((next = shadowOf(main).getNextStartedActivity()) != null) System.out.println("STARTED " + next);
		main.onBackPressed();
		AppDriver.run(1000);
		step(main, "12-back");
		main.onBackPressed();
		AppDriver.run(1000);
		step(main, "13-back");
	}
}
