package com.qualano.alessio.topwallpapers;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.qualano.alessio.topwallpapers.common.AppUtils;

public class InfoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceSate)
    {
        super.onCreate(savedInstanceSate);
        // The layout has to be set first so the findViewById calls below can find the toolbar and
        // rows.
        setContentView(R.layout.activity_info);


        toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.info_title));
        // The title is written into the toolbar's own TextView before the toolbar becomes the
        // action bar.
        setSupportActionBar(toolbar);
        m().d(true);

        findViewById(R.id.rate_us_btn).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each handler passes the application context, not the activity, to the
                        // AppUtils helper.
                        AppUtils.openRateUs(getApplicationContext());
                    }
                });
        findViewById(R.id.copyright_row).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppUtils.openCopyright(getApplicationContext());
                    }
                });
        findViewById(R.id.information_row).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppUtils.openInformation(getApplicationContext());
                    }
                });
        findViewById(R.id.privacy_policy_row).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppUtils.openPrivacyPolicy(getApplicationContext());
                    }
                });
    }
}
