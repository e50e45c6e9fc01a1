/*
 * Builds styled views for one activity's data screens. The constructor loads the fonts once, text,
 * panel and button style single views, and show places a panel over the background and makes it
 * the activity's content. All sizes go through dp, so spacing scales with screen density.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

final class OfflineDataTheme {
    private final Activity activity;
    private final Typeface body;
    private final Typeface heading;

    OfflineDataTheme(Activity activity){
        this.activity=activity;
        // The heading font falls back to the body font, and the body font to the system
        // sans-serif, so a missing asset changes only the looks.
        body=font("data-body.ttf",Typeface.SANS_SERIF);
        heading=font("data-heading.ttf",body);
    }

    private Typeface font(String name,Typeface fallback){
        try{return Typeface.createFromAsset(activity.getAssets(),"offline/loader/"+name);}
        // Fall back when the bundled font cannot be loaded.
        catch(RuntimeException e){return fallback;}
    }

    TextView text(String value,int sp,boolean accent){
        TextView view=new TextView(activity);
        view.setText(value);view.setTextSize(sp);
        view.setTypeface(accent?heading:body);
        view.setTextColor(accent?0xffffb569:0xffe0e5ee);
        // Adds 3dp of extra spacing between lines.
        view.setIncludeFontPadding(true);view.setLineSpacing(dp(3),1.0f);
        return view;
    }

    int dp(int value){
        // Rounds to whole pixels: at density 2.625, dp(24) is 63.
        return Math.round(value*activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout panel(){
        LinearLayout panel=new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24),dp(22),dp(24),dp(22));
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(0xe80b1422);shape.setCornerRadius(dp(14));
        shape.setStroke(dp(1),0x664c627f);panel.setBackground(shape);
        return panel;
    }

    /* Shows the panel over the optional loader artwork and a left-to-right scrim. */
    void show(LinearLayout panel){
        FrameLayout root=new FrameLayout(activity);
        root.setBackgroundColor(0xff040711);
        try(InputStream in=activity.getAssets().open("offline/loader/background.jpg")){
            BitmapFactory.Options options=new BitmapFactory.Options();
            // inSampleSize 2 decodes at half the width and height, and RGB_565 uses two bytes per
            // pixel, which cuts memory for a full-screen image. A missing or undecodable asset
            // leaves only the plain color.
            options.inSampleSize=2;options.inPreferredConfig=Bitmap.Config.RGB_565;
            Bitmap image=BitmapFactory.decodeStream(in,null,options);
            if(image!=null){
                ImageView backgroundImage=new ImageView(activity);
                backgroundImage.setImageBitmap(image);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The artwork is decorative, so screen readers skip it.
                backgroundImage.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(backgroundImage,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }catch(Exception ignored){Log.w("SAOARS_DATA","Loader artwork unavailable; using plain background");}
        View scrim=new View(activity);
        // The scrim is darkest at the left and nearly clear at the right, behind the panel
        // anchored at the start edge.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xe8050a14,0xb3050a14,0x10050a14}));
        root.addView(scrim,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        int width=activity.getResources().getDisplayMetrics().widthPixels;
        int height=activity.getResources().getDisplayMetrics().heightPixels;
        // Portrait takes the width minus 32dp; landscape takes 49% of the width but at least
        // 340dp; both are capped at 520dp. At density 2, a 2400x1080 landscape screen gives
        // max(680,1176) = 1176, capped to 1040.
        int panelWidth=Math.min(dp(520),width>height?Math.max(dp(340),width*49/100):width-dp(32));
        // The 340dp floor can be wider than a small landscape screen: a 700px width at density 2
        // gives 680, which is clamped to 636.
        panelWidth=Math.min(panelWidth,width-dp(32));
        ScrollView scroll=new ScrollView(activity);
        // Because padding does not clip, the panel scrolls through the 16dp top and bottom insets.
        scroll.setFillViewport(false);scroll.setClipToPadding(false);
        scroll.setPadding(0,dp(16),0,dp(16));
        scroll.addView(panel,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(panelWidth,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.START|Gravity.CENTER_VERTICAL);
        params.leftMargin=dp(16);params.rightMargin=dp(16);
        root.addView(scroll,params);activity.setContentView(root);
    }

    void button(Button button,boolean primary){
        button.setAllCaps(false);button.setTypeface(body);
        button.setTextSize(16);button.setTextColor(primary?0xff15111b:0xfff3f5fb);
        button.setMinHeight(dp(48));button.setPadding(dp(14),dp(10),dp(14),dp(10));
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(primary?0xffffb569:0xff23334c);shape.setCornerRadius(dp(8));
        shape.setStroke(dp(1),primary?0xffffc68b:0xff496181);
        button.setBackground(shape);
        // These params assume a LinearLayout parent, such as a panel, and put 10dp above each
        // button.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin=dp(10);button.setLayoutParams(params);
    }
}
