/*
 * Shows the configured air conditioner brands from AppConfig.configCheckResult.air_brand and
 * returns the chosen one to the caller. It uses the same keys, layouts and flow as
 * AirBrandSelectActivity, so callers can read its result the same way. A tap finishes with
 * RESULT_OK plus the brand title and code; the back button finishes with no data.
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
import com.telvitra.kongdoctor.bean.AirBrand;

public class AirSelectActivity extends Activity {
    public static final String KEY_BRAND = "BRAND";
    public static final String KEY_CODE = "CODE";
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This has to run before setContentView, or the request for a window feature fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.air_select_layout);
        View titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            TextView textView = (TextView) titleView;
            textView.setText(R.string.air_type);
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without a result, which the caller receives as a cancellation.
                onBackPressed();
            }
        });

        listView = (ListView)findViewById(R.id.select_listview);
        // The list is read directly from the shared config, so that config must be loaded before
        // this activity starts.
        listView.setAdapter(new CommonAdapter<AirBrand>(this, AppConfig.configCheckResult.air_brand, R.layout.air_brand_item) {
            @Override
            public void convert(ViewHolder helper, AirBrand item) {
                helper.setText(R.id.tv_title,item.title);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This uses the same list the adapter shows, so a row's position maps straight to
                // the brand at that index.
                AirBrand selectBrand = AppConfig.configCheckResult.air_brand.get(position);
                Intent data = new Intent();
                data.putExtra(KEY_BRAND, selectBrand.title);
                data.putExtra(KEY_CODE, selectBrand.code);
                // The result Intent carries KEY_BRAND (title) and KEY_CODE (code); finish() then
                // returns it to the caller.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
