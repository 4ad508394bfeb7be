/*
 * Shows a centered payment dialog with an amount and a QR code built from a string the caller
 * supplies, plus buttons to close, reject or agree. setParams must be called before the dialog is
 * first shown, because onCreate builds the whole view from the stored amount, code text and
 * callback. Only the agree button reports back, by passing 0 to the callback; the close icon and
 * the reject button just dismiss. generateQRCode is a static helper that turns text into a
 * black-and-white bitmap.
 */
package cn.drabeto.sdk.pay.scan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.utils.DensityUtil;
import cn.drabeto.sdk.utils.IntCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class GuideScanViewDialog extends Dialog {

    /**
     * Amount in hundredths of the shown unit: 1999 is displayed as 19.99.
     */
    private int money;
    private String scanCodeStr;
    private IntCallback callback;

    public GuideScanViewDialog(Context context) {
        super(context, ResUtil.getStyleId(context, "guild_scan_view_dialog"));
    }

    /**
     * Only stores the values that initView reads later; the context argument is not kept.
     */
    public void setParams(Context context, int money, String scanCodeStr, IntCallback callback) {
        this.money = money;
        this.scanCodeStr = scanCodeStr;
        this.callback = callback;
    }

    /**
     * Changes the window's own attribute object in place to 360dp by 356dp, centered, and returns
     * it. The width and height are converted from dp to pixels.
     */
    public WindowManager.LayoutParams setDialogAttributes(Context context, Window dialogWindow) {
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = DensityUtil.dip2px(context, 360);
        lp.height = DensityUtil.dip2px(context, 356);
        lp.gravity = Gravity.CENTER;

        // Replaces the transparent background set above with the rounded drawable resource, so
        // only this drawable stays in effect.
        dialogWindow.setBackgroundDrawableResource(ResUtil.getDrawableId(getContext(), "fancy_white_corner"));
        return lp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which initView calls, because window features cannot be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView();
    }

    private void initView() {
        View scanViewLayout = LayoutInflater.from(getContext()).inflate(ResUtil.getLayoutId(getContext(), "guild_scanview_dialog"), null);
        scanViewLayout.setBackgroundResource(ResUtil
                .getDrawableId(getContext(), "guild_pay_dailog_shape"));
        setContentView(scanViewLayout);

        ImageView ivCancel = scanViewLayout.findViewById(ResUtil.getId(getContext(), "iv_close"));
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideScanViewDialog.this.dismiss();
            }
        });

        TextView tvTitleMoney = scanViewLayout.findViewById(ResUtil.getId(getContext(), "tv_title_money"));
        // Floating-point division keeps the cents, for example 1999 / 100.0 gives 19.99, and the
        // format then pads to two decimals.
        double showmoney = (double) money / 100;
        tvTitleMoney.setText("\uffe5" + String.format("%.2f", showmoney));

        ImageView ivScanView = scanViewLayout.findViewById(ResUtil.getId(getContext(), "iv_scan_view"));
        // The code is requested at 200dp square; if encoding fails, generateQRCode returns null
        // and the image view is left without a bitmap.
        ivScanView.setImageBitmap(generateQRCode(scanCodeStr, DensityUtil.dip2px(getContext(), 200), DensityUtil.dip2px(getContext(), 200)));

        TextView tvReject = scanViewLayout.findViewById(ResUtil.getId(getContext(), "tv_reject"));
        TextView tvAgree = scanViewLayout.findViewById(ResUtil.getId(getContext(), "tv_agree"));
        tvReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideScanViewDialog.this.dismiss();

            }
        });

        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing is the only path that calls the callback, so callback must be set
                // through setParams before this button is tapped.
                callback.onResult(0);
                GuideScanViewDialog.this.dismiss();
            }
        });
    }

    /**
     * Encodes text as a QR BitMatrix and returns null if ZXing throws WriterException.
     */
    public static Bitmap generateQRCode(String text, int width, int height) {
        BitMatrix result = null;
        try {
            result = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // The matrix can differ in size from the requested width and height, so the bitmap uses
        // the matrix dimensions, and the log line records both.
        int w = result.getWidth();
        int h = result.getHeight();
        Log.d("GuideScanViewDialog","width:"+width+",height:"+height+",matrixWidth:"+w+",matrixHeight:"+h);
        // Pixels are stored in row-major order, so pixel (x, y) sits at y * w + x, which is the
        // layout createBitmap expects.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // RGB_565 is enough because the bitmap holds only pure black and white.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565);
    }
}
