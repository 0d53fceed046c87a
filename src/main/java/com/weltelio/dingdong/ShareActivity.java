/*
 * Shows a string received through the launching intent as a QR code, and hides the image when
 * there is nothing to share. onCreate reads the string and calls showQr, which encodes it with
 * ZXing and copies each module into a bitmap. onResume cancels the notification held by
 * ServerSocketService when that service is running.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class ShareActivity extends Activity {

    /**
     * The caller passes a Bundle under TAG_BUNDLE, and the text to encode goes under TAG_DATA_STR.
     */
    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_DATA = "TAG_DATA";
    public static final String TAG_DATA_STR = "TAG_DATA_STR";

    private String data = "";

    private ImageView image_view_qr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        image_view_qr = findViewById(R.id.image_view_qr);

        Intent intent =  getIntent();
        Bundle bundle = intent.getBundleExtra(TAG_BUNDLE);
        data = bundle.getString(TAG_DATA_STR,"");

        // An empty string and an empty JSON array or object ("[]", "{}") count as nothing to
        // share.
        if (!data.equals("") && !data.equals("[]") && !data.equals("{}")){
            showQr(image_view_qr,data);
        }else{
            image_view_qr.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The service may not be running, so the notification is cancelled only when
            // getService returns one.
            if (ServerSocketService.getService() != null){
                ServerSocketService.getService().cancelNotificationManager();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void btnFinish(View view){
        finish();
    }

    /**
     * Encodes qrStr as UTF-8 with the highest error correction level, which lets a scanner rebuild
     * about 30% of damaged modules.
     */
    public void showQr(ImageView imageView,String qrStr){
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);//设置纠错等级
            BitMatrix bitMatrix = multiFormatWriter.encode(qrStr, BarcodeFormat.QR_CODE, 200, 200, hints);
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            // The loop bounds must equal the 200 by 200 size passed to encode, since the matrix is
            // read at every x and y.
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    if (bitMatrix.get(x, y)) {//黑色部分
                        bitmap.setPixel(x, y, Color.BLACK);
                    } else {//白色部分
                        bitmap.setPixel(x, y, Color.WHITE);
                    }
                }
            }
            //将bitmap动态显示在imageView中
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public void btnGoNav(View view){
        startActivity(new Intent(this, NavigationActivity.class));
    }
}
