/*
 * Second step of the diagnosis picker, showing every item in one category. The category name comes
 * in the KEY_DIAGNOSIS extra and is used to look up AppConfig.configCheckMap. A tap returns the
 * category name and the row index, not the item itself, so the caller has to look it up again in
 * the same map.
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
import com.telvitra.kongdoctor.bean.Diagnose;

import java.util.ArrayList;

public class DiagnosisItemSelectActivity extends Activity {
    public static final String KEY_DIAGNOSIS = "DIAGNOSIS";
    public static final String KEY_DIAGNOSIS_INDEX = "DIAGNOSIS_INDEX";
    public static final String KEY_CODE = "CODE";
    /**
     * The list view is assigned in onCreate once the layout has been set.
     */
    private ListView listView;
    /**
     * Holds the category key received from the caller; it is sent back unchanged with the result.
     */
    private String classkey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_select);
        View titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            TextView textView = (TextView) titleView;
            textView.setText(R.string.airissue_type);
        }

        if (getIntent() != null) {
            // When the extra is absent this stays null, and the map lookup below then gives no
            // list.
            classkey = getIntent().getStringExtra(KEY_DIAGNOSIS);
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This list is final so the adapter captures it; it has to stay in step with
        // configCheckMap until the caller resolves the returned index.
        final ArrayList<Diagnose.Item> listItems = AppConfig.configCheckMap.get(classkey);
        listView = (ListView)findViewById(R.id.select_listview);
        listView.setAdapter(new CommonAdapter<Diagnose.Item>(this, listItems, R.layout.diagnosis_item) {
            @Override
            public void convert(ViewHolder helper, Diagnose.Item item) {
                helper.setText(R.id.title,item.title);
                helper.setText(R.id.desc,item.desc);
                // The fee is shown with two decimals, so 12.5 displays as "12.50".
                helper.setText(R.id.fee, String.format("%.2f", item.fee));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Both keys are sent back so the caller can call
                // configCheckMap.get(classkey).get(position) to recover the item.
                data.putExtra(KEY_DIAGNOSIS, classkey);
                data.putExtra(KEY_DIAGNOSIS_INDEX, position);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
