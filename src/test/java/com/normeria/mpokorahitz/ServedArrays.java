package com.normeria.mpokorahitz;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen's track arrays as a test serves them: the arrays put in {@link #arrays} replace the
 * shipped ones, so a screen can be given a list whose web entries point at the test's server.
 */
@Implements(Resources.class)
public class ServedArrays extends ShadowResources {
	static final Map<Integer, String[]> arrays = new HashMap<>();

	@RealObject
	private Resources resources;

	@Implementation
	protected String[] getStringArray(int id) {
		String[] served = arrays.get(id);
		return served != null ? served : reflector(ResourcesReflector.class, resources).getStringArray(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String[] getStringArray(int id);
	}
}
