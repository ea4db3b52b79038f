/*
 * Lets the user pick a province and then one of its cities from two bundled JSON lists, and stores
 * the choice in the shared UserSettings. Both lists are parsed once at creation. The level field
 * decides what reloadLocations does: show provinces, show the chosen province's cities, or save.
 * Row taps arrive from the adapter as handler messages that record the pick and raise the level,
 * while back lowers it or closes the screen. Reaching level 2 writes the address and returns
 * RESULT_OK to the caller.
 */
package com.jaldeza.chuanmai.main.home.settings.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.model.Location;
import com.jaldeza.chuanmai.util.UserSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity{
	private LocationAdapter adapter;
	/**
	 * 0 shows provinces and 1 shows the cities of state; any other value makes reloadLocations
	 * save and finish.
	 */
	private int level = 0;
	private ArrayList<Location> stateList = new ArrayList<>();
	private ArrayList<Location> cityList = new ArrayList<>();
	/**
	 * state is set by a pick at level 0 and city by a pick at level 1; doSaveLocation reads both
	 * addresses, so both must be set by the time level reaches 2.
	 */
	private Location state, city;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		// Order matters: the lists must be loaded and the adapter created in initView before
		// reloadLocations calls adapter.setItems.
		bootLocations();
		initView();
		reloadLocations();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * From the city list this returns to the province list; at level 0 it finishes without setting
	 * a result, so the caller gets no RESULT_OK.
	 */
	public void back() {
		if (level > 0) {
			level -= 1;
			reloadLocations();
		} else {
			finish();
		}
	}


	public void initView() {
		ImageView imgBack = findViewById(R.id.img_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back();
			}
		});

		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new LocationAdapter(parentHandler);
		adapter.context = this;
		recyclerView.setAdapter(adapter);

		EditText editSearch = findViewById(R.id.edit_search);
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
		      	int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				adapter.filterItems(text);
			}
		});
	}

	/**
	 * what 1 carries the tapped Location in obj and moves one level down the hierarchy; what 2
	 * steps back one level.
	 */
	@SuppressLint("HandlerLeak")
	public Handler parentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Location location = (Location)msg.obj;
				// Picking a new province clears any earlier city so a stale city cannot be saved
				// with it.
				if (level == 0) {
					state = location;
					city = null;
				} else if (level == 1) {
					city = location;
				}
				// Example: tapping a city at level 1 makes level 2, so reloadLocations saves and
				// finishes instead of showing a list.
				level += 1;
				reloadLocations();
			} else if (msg.what == 2) {
				level -= 1;
				reloadLocations();
			}
		}
	};

	/**
	 * If a read or parse fails, the exception is only printed and the lists keep what was added so
	 * far; for example, a bad cities file leaves the provinces loaded but no cities.
	 */
	private void bootLocations() {
		try {
			String input = readJSON(R.raw.provinces);
			JSONArray array = new JSONArray(input);
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				Location location = new Location();
				location.initWith(item);
				stateList.add(location);
			}

			input = readJSON(R.raw.cities);
			array = new JSONArray(input);
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				Location location = new Location();
				location.initWith(item);
				cityList.add(location);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole raw resource as UTF-8 in 1024-char chunks; on an I/O error it returns
	 * whatever text was read, possibly empty, which then fails JSON parsing in bootLocations.
	 */
	private String readJSON(int id) {
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try (InputStream is = getResources().openRawResource(id);
			 Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	private void reloadLocations() {
		if (level == 0) {
			adapter.setItems(stateList);

		} else if (level == 1) {
			// Cities are matched to the chosen province by comparing each city's parentId with
			// state.id.
			ArrayList<Location> cities = filterCityList(cityList, state.id);
			adapter.setItems(cities);

		} else {
			doSaveLocation();
		}
	}

	/**
	 * Keeps the source order; equals is called on parentId, so every city needs a non-null
	 * parentId.
	 */
	private ArrayList<Location> filterCityList(ArrayList<Location> cities, String id) {
		ArrayList<Location> result = new ArrayList<>();
		for (int i = 0; i < cities.size(); ++i) {
			Location location = cities.get(i);
			if (location.parentId.equals(id)) {
				result.add(location);
			}
		}
		return result;
	}


	private void doSaveLocation() {
		// Example: a state address "A" and a city address "B" give "A, B".
		String location = String.format("%s, %s", state.address, city.address);
		UserSettings.instance().location.address = location;
		UserSettings.instance().location.state = state.address;
		UserSettings.instance().location.city = city.address;

		Intent intent = new Intent();
		// The extra result = 1 together with RESULT_OK tells the caller that a location was saved.
		intent.putExtra("result", 1);
		setResult(RESULT_OK, intent);
		finish();
	}

}
