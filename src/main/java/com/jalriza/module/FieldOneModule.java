/*
 * Configures RoboGuice injection by binding the two model classes and supplying DataService's
 * writable database wherever an SQLiteDatabase is injected.
 */
package com.jalriza.module;

import android.database.sqlite.SQLiteDatabase;

import com.jalriza.model.PartSubCategory;
import com.jalriza.model.UnitMeasure;
import com.jalriza.serverdata.DataService;
import com.google.inject.Provides;

import roboguice.config.AbstractAndroidModule;

public class FieldOneModule extends AbstractAndroidModule {

	@Override
	protected void configure() {

		bind(PartSubCategory.class);
		bind(UnitMeasure.class);

	}

	/**
	 * No scope is declared, so each injection calls DataService again.
	 */
	@Provides
	SQLiteDatabase provideSQLDB() {
		return DataService.getWritableDatabase();
	}

}
