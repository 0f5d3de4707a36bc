package sam.technology.dtuserapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import app.dialogs.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;

import options.ImageOptions;

import sliderview.HelpListView;

import slides.DefaultHelpItem;
import slides.HelpItem;

import sam.technology.mytcomuserapp.R;

public class HelpActivity extends AppCompatActivity {



	private LinearLayout bannerLayout;
	private TextView helpLineText;

	
	@Override
	protected void onCreate(Bundle b){
		AppPreferences.setTheme(this, AppPreferences.getTheme(this));
		AppPreferences.setNightMode(this, AppPreferences.getNightMode(this));
		AppPreferences.setLocale(this, AppPreferences.getLocale(this));
		super.onCreate(b);
		setContentView(R.layout.help);
		initViews();
		loadHelpLines();

	}

	private void initViews(){
		Toolbar toolBar=(Toolbar) findViewById(R.id.toolBar);
		toolBar.setNavigationOnClickListener((View v)->onBackClicked(v));

		helpLineText=(TextView) findViewById(R.id.helpLine_number);
		bannerLayout=(LinearLayout) findViewById(R.id.slidingBannerLinear);
		ImageView wpChat=(ImageView) findViewById(R.id.whatsappChat);
		ImageView tgChat=(ImageView) findViewById(R.id.telegramChat);
		
		helpLineText.setOnClickListener((View v)->onCallClicked(v));
		wpChat.setOnClickListener((View v)->onWhatsappClicked(v));
		tgChat.setOnClickListener((View v)->onTelegramClicked(v));

	}

	private void loadHelpLines(){
		helpLineText.setText(LaunchActivity.prefs.getString(StringDecoder.decode(""),""));


		if (LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals("")){
			bannerLayout.setVisibility(View.GONE);
		}else{
			try{
				ArrayList<String> bannerLinks=new ArrayList<String>(Arrays.asList(LaunchActivity.prefs.getString(StringDecoder.decode(""),"").split(	StringDecoder.decode(""))));

				HelpListView stdHelpList=new HelpListView(this);
				stdHelpList.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
				bannerLayout.addView(stdHelpList);
				
			
				ImageOptions options=new ImageOptions().applyDefaults();

				for(String link:bannerLinks){

					HelpItem h=new DefaultHelpItem(getApplicationContext());
					h
					.setImageUrl(link)
					.setImageOptions(options)
					.setEnabled(true)
					.setOnItemClickListener((h2)->showHelpDialog(h2));

					h.setBundle(new Bundle());
					h.getBundle().putString(StringDecoder.decode(""),link);
					stdHelpList.addItem(h);

				}


			}catch (Exception e){

			}
		}

	}
	
	private void onBackClicked(View v){
		onBackPressed();
	}

	private void onCallClicked(View v){
		try{
			Intent i=new Intent()
				.setAction(StringDecoder.decode(""))
				.setData(Uri.parse(StringDecoder.decode("")+helpLineText.getText().toString()));

			startActivity(i);
		}catch(Exception e){
		}
	}

	private void onWhatsappClicked(View v){
		try{
			Intent i=new Intent()
				.setAction(StringDecoder.decode(""))
				.setData(Uri.parse(StringDecoder.decode("")+LaunchActivity.prefs.getString(StringDecoder.decode(""),"")));

			startActivity(i);
		}catch(Exception e){
		}
	}

	private void onTelegramClicked(View v){

		try{
			Intent i=new Intent()
				.setAction(StringDecoder.decode(""))
				.setData(Uri.parse(StringDecoder.decode("")+LaunchActivity.prefs.getString(StringDecoder.decode(""),"")));

			startActivity(i);
		}catch(Exception e){
		}

	}

	private void showHelpDialog(HelpItem h){

		AlertDialog.Builder b=new AlertDialog.Builder(this);
		b.setMessage("");

		ImageView i=new ImageView(this);

		Glide
			.with(this)
			.load(Uri.parse(""+h.getBundle().getString(StringDecoder.decode(""))))
			.into(i);

		b.setPositiveButton(StringDecoder.decode(""),(a,q)-> dismissDialog(a,q));	
		AlertDialog d=b.create();
		d.setOnShowListener((a)->addImageToDialog(d,i,a));
		d.show();
	}
	private static void dismissDialog(DialogInterface a, int q){
		a.dismiss();
	}
	private static void addImageToDialog(AlertDialog d, ImageView i,DialogInterface a){
		((ViewGroup) d.findViewById(android.R.id.message).getParent()).addView(i);
	}

}
