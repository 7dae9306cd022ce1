/*
 * Map screen that takes all of its setup and behaviour from MainActivity and adds nothing of its
 * own.
 */
package es.bralavio.xcmeteo;

import android.os.Bundle;

import es.bralavio.xcmeteo.common.MainActivity;

public class Mapa extends MainActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
