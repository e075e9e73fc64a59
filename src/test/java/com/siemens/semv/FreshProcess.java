package com.siemens.semv;

import android.support.v4.content.FileProvider;

import com.siemens.semv.color.ColorPickerDialog;
import com.siemens.semv.help.HelpDialog;
import com.siemens.semv.settings.ApplicationSettings;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric gives each test a new application but keeps the classes loaded: each test starts as
 * a new process of the app would, without the singletons and static flags of the one before.
 */
public abstract class FreshProcess {

	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(ApplicationSettings.class, "instance", null);
		ReflectionHelpers.setStaticField(HelpDialog.class, "showingDialog", false);
		ReflectionHelpers.setStaticField(ColorPickerDialog.class, "showingDialog", false);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}
}
