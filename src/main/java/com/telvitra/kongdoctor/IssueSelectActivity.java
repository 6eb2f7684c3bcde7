/*
 * Shows the air issues from AppConfig.configCheckResult as a list and returns the tapped one to
 * the calling activity as its result. The adapter and the click handler read the same air_issue
 * list, so a row's position indexes straight into it. The caller reads the title under KEY_ISSUE
 * and the code under KEY_CODE.
 */
package com.telvitra.kongdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;
import com.telvitra.kongdoctor.bean.AirIssue;

public class IssueSelectActivity extends Activity {
	public static final String KEY_CODE= "CODE";
	public static final String KEY_ISSUE = "ISSUE";
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this comes ahead of
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.air_issue_layout);
	    View view=this.findViewById(R.id.tv_title);
        // A layout without tv_title simply keeps no title text.
        if(view != null){
        	TextView tv = (TextView) view;
        	tv.setText(R.string.airissue_type);
        }
        
        findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		listView = (ListView) findViewById(R.id.select_listview);
		// configCheckResult must already be non-null when this screen opens; MainActivity loads it
		// from cache and replaces it on each successful config reply.
		listView.setAdapter(new CommonAdapter<AirIssue>(IssueSelectActivity.this,
				AppConfig.configCheckResult.air_issue, R.layout.air_issue_item) {

			@Override
			public void convert(ViewHolder helper, AirIssue item) {
				helper.setText(R.id.tv_title, item.title);
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AirIssue issue = AppConfig.configCheckResult.air_issue.get(position);
				Intent intent =new Intent();
				intent.putExtra(KEY_ISSUE, issue.title);
				intent.putExtra(KEY_CODE, issue.code);
				// The result is set only on a tap; leaving through back returns the default
				// canceled result with no extras.
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});
	}
}
