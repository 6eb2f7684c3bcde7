/*
 * Lets the user pick an air conditioner model from AppConfig.configCheckResult.air_model and
 * returns the choice to the calling screen. It shares the brand picker's layouts and uses the same
 * row layout. A tap sends back the model title and code with RESULT_OK, while the back button
 * closes the screen with no result data.
 */
package com.telvitra.kongdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;
import com.telvitra.kongdoctor.bean.AirModel;

public class AirModelSelectActivity extends Activity {
    public static final String KEY_MODEL = "MODEL";
    public static final String KEY_CODE = "CODE";
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.air_select_layout);
        View titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            TextView textView = (TextView) titleView;
            textView.setText(R.string.air_model);
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult is called on this path, so the caller gets a cancelled result.
                onBackPressed();
            }
        });

        listView = (ListView)findViewById(R.id.select_listview);
        // configCheckResult must be non-null before this screen opens, since its model list is
        // read here with no check.
        listView.setAdapter(new CommonAdapter<AirModel>(this, AppConfig.configCheckResult.air_model, R.layout.air_brand_item) {
            @Override
            public void convert(ViewHolder helper, AirModel item) {
                helper.setText(R.id.tv_title,item.title);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same air_model list the adapter displays, so the row
                // tapped and the model returned always match.
                AirModel selectModel =  AppConfig.configCheckResult.air_model.get(position);
                Intent data = new Intent();
                // The title goes under KEY_MODEL and the code under KEY_CODE; both are read by
                // whoever started this screen for a result.
                data.putExtra(KEY_MODEL, selectModel.title);
                data.putExtra(KEY_CODE, selectModel.code);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
