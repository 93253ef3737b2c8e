package com.syrovia.lpapi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.util.List;

/**
 * LPAPI 标签打印接口
 */
public class LPAPI {
    
    /**
     * 打印对齐
     */
    public interface PenAlignment extends IAtBitmap.PenAlignment {
    }
    
    /**
     * 元素对齐
     */
    public interface ItemAlignment extends IAtBitmap.ItemAlignment {
    }
    
    /**
     * 字体样式
     */
    public interface FontStyle extends IAtBitmap.FontStyle {
    }
    
    /**
     * 一维条码类型
     */
    public static class BarcodeType extends IAtBitmap.BarcodeType1D {
    }
    
    /**
     * 回调接口
     */
    public interface Callback extends IDzPrinter.IDzPrinterCallback {
    }
    
    /**
     * LPAPI对象创建类
     */
    public static class Factory {
        
        /**
         * 标准接口创建类
         */
        public static LPAPI createInstance() {
            return createInstance((Callback) null);
        }
        
        /**
         * 标准接口创建类
         * 
         * @param callback 回调接口
         */
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
        
        /**
         * WebView接口创建类
         * 
         * @param webView webView对象
         */
        public static LPAPI createInstance(WebView webView) {
            return createInstance(webView, null);
        }
        
        /**
         * WebView接口创建类
         * 
         * @param webView webView对象
         */
        public static LPAPI createInstance(WebView webView, Callback callback) {
            return createInstance(webView, "DzLPAPI", callback); // JavaScript中使用: window.DzLPAPI
        }
        
        /**
         * WebView接口创建类
         * 
         * @param webView webView对象
         * @param interfaceName JavaScript中调用本方法时的接口名
         */
        @SuppressLint("SetJavaScriptEnabled")
        public static LPAPI createInstance(WebView webView, String interfaceName, Callback callback) {
            LPAPI lpAPI = new LPAPI(callback);
            if (webView == null) {
                return lpAPI;
            }
            try {
                if (Build.VERSION.SDK_INT >= 17) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.addJavascriptInterface(lpAPI, interfaceName);
                } else if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17) {
                    webView.removeJavascriptInterface("searchBoxJavaBridge_");
                }
            } catch (Exception e) {
                // 忽略WebView操作异常
            }
            return lpAPI;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // 外部可用
    ///////////////////////////////////////////////////////////////////////////////
    
    protected LPAPI() {
        this((Callback) null);
    }
    
    protected LPAPI(Callback callback) {
        this(null, callback);
    }
    
    protected LPAPI(IDzPrinter printer, Callback callback) {
        com.syrovia.view.MainThreadHandler.getMainHandler();
        mPrinter = printer != null ? printer : IDzPrinter.Factory.getInstance();
        mBitmap = IAtBitmap.Factory.createInstance(mPrinter);
        mPrinter.init(null, callback);
    }

    /**
     * 查询设备
     * 
     * @param type 设备类型
     * @return 设备名列表, 以逗号","分隔
     */
    @JavascriptInterface
    public String getAllPrinters(String type) {
        List<IDzPrinter.PrinterAddress> addressList = IDzPrinter.Factory.getAllPrinters(type);
        String result = "";
        if (addressList != null && !addressList.isEmpty()) {
            for (IDzPrinter.PrinterAddress x : addressList) {
                result += "," + x.shownName;
            }
            result = result.substring(1);
        }
        return result;
    }
    
    /**
     * 查询设备
     * 
     * @param type 设备类型
     */
    public List<IDzPrinter.PrinterAddress> getAllPrinterAddresses(String type) {
        return IDzPrinter.Factory.getAllPrinters(type);
    }
    
    /**
     * 获取第一个打印设备
     */
    public IDzPrinter.PrinterAddress getFirstPrinter() {
        return IDzPrinter.Factory.getFirstPrinter();
    }
    
    /**
     * 打开打印设备，异步模式
     * 
     * @param deviceName 设备名称，为空则使用第一个打印设备
     * @return true: 启动连接
     */
    @JavascriptInterface
    public boolean openPrinter(String deviceName) {
        return TextUtils.isEmpty(deviceName) ? mPrinter.connect(IDzPrinter.Factory.getFirstPrinter()) : mPrinter.connect(deviceName);
    }
    
    /**
     * 打开打印设备，异步模式
     * 
     * @param deviceAddress 设备
     * @return true: 启动连接
     */
    public boolean openPrinterByAddress(IDzPrinter.PrinterAddress deviceAddress) {
        return mPrinter.connect(deviceAddress);
    }
    
    /**
     * 打开打印设备，同步模式
     * 
     * @param deviceName 设备名称，为空则使用第一个打印设备
     * @return true: 已连接
     */
    @JavascriptInterface
    public boolean openPrinterSync(String deviceName) {
        return TextUtils.isEmpty(deviceName) ? mPrinter.connectSync(IDzPrinter.Factory.getFirstPrinter()) : mPrinter.connectSync(deviceName);
    }
    
    /**
     * 打开打印设备，同步模式
     * 
     * @param deviceAddress 设备
     * @return true: 已连接
     */
    public boolean openPrinterByAddressSync(IDzPrinter.PrinterAddress deviceAddress) {
        return mPrinter.connectSync(deviceAddress);
    }
    
    /**
     * 获取打印机名称
     */
    @JavascriptInterface
    public String getPrinterName() {
        IDzPrinter.PrinterInfo info = mPrinter.getPrinterInfo();
        return info == null ? "" : info.deviceName;
    }
    
    /**
     * 获取打印机信息
     * 
     * @return 可为null
     */
    public IDzPrinter.PrinterInfo getPrinterInfo() {
        return mPrinter.getPrinterInfo();
    }
    
    /**
     * 获取打印机状态
     */
    public IDzPrinter.PrinterState getPrinterState() {
        return mPrinter.getPrinterState();
    }
    
    /**
     * 判断是否已打开设备（正在连接及已断开时返回false）
     */
    @JavascriptInterface
    public boolean isPrinterOpened() {
        switch (mPrinter.getPrinterState()) {
            default:
                return true;
            case Connecting:
            case Disconnected:
                return false;
        }
    }

    /**
     * 取消打印
     */
    @JavascriptInterface
    public void cancel() {
        mPrinter.cancel();
    }

    /**
     * 关闭打印机
     */
    @JavascriptInterface
    public void closePrinter() {
        mPrinter.disconnect();
    }
    
    /**
     * 关闭打印机并重新打开，异步模式
     */
    @JavascriptInterface
    public boolean reopenPrinter() {
        return mPrinter.reconnect();
    }
    
    /**
     * 关闭打印机并重新打开，同步模式
     */
    @JavascriptInterface
    public boolean reopenPrinterSync() {
        return mPrinter.reconnectSync();
    }
    
    /**
     * 释放打印机对象占用的资源
     */
    @JavascriptInterface
    public void quit() {
        mPrinter.quit();
    }

    /**
     * 打印一张图片
     * 
     * @param bitmap Bitmap对象
     * @param param 打印参数
     * @return true: 提交打印成功
     */
    public boolean printBitmap(Bitmap bitmap, Bundle param) {
        return mPrinter.print(bitmap, param);
    }

    /**
     * 打印一张图片
     * 
     * @param bitmap IAtBitmap对象
     * @param param 打印参数
     * @return true: 提交打印成功
     */
    public boolean printATBitmap(IAtBitmap bitmap, Bundle param) {
        return mPrinter.print(bitmap, param);
    }

    /**
     * 同步等待标签机状态
     * 
     * @param state 等待的标签机状态
     * @param timeout 超时时间
     * @return true: 表示已达到了预期的状态
     */
    public boolean waitPrinterState(IDzPrinter.PrinterState state, int timeout) {
        return mPrinter.waitPrinterState(state, timeout);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 画布操作，供组合页使用
    ///////////////////////////////////////////////////////////////////////////////
    
    /**
     * 画布操作，开始一个打印任务，并将元素旋转角度及各对齐方式重置为0。
     * 
     * @param width 标签宽度，单位：毫米
     * @param height 标签高度，单位：毫米
     * @param orientation 打印方向
     * @return true: 成功
     */
    @JavascriptInterface
    public boolean startJob(double width, double height, int orientation) {
        mBitmap.setItemOrientation(0);
        mBitmap.setItemHorizontalAlignment(0);
        mBitmap.setItemVerticalAlignment(0);
        mBitmap.setItemPenAlignment(0);
        return 0 == mBitmap.startJob(MM_2_01MM(width), MM_2_01MM(height), 0, orientation, 1, null);
    }

    /**
     * 取消打印任务，抛弃之前所有的画布操作
     */
    @JavascriptInterface
    public void abortJob() {
        mBitmap.abortJob();
    }

    /**
     * 完成打印任务，提交打印
     */
    @JavascriptInterface
    public boolean commitJob() {
        return commitJobWithParam(null);
    }
    
    /**
     * 完成打印任务，提交打印
     *
     * @param param 打印参数
     * @return true: 提交打印任务成功
     */
    public boolean commitJobWithParam(Bundle param) {
        mBitmap.endJob();
        return mPrinter.print(mBitmap, param);
    }

    /**
     * 新增加一页画布
     * 
     * @return true: 新增加页面成功
     */
    @JavascriptInterface
    public boolean startPage() {
        return 0 == mBitmap.startPage();
    }

    /**
     * 完成当前页的绘制
     */
    @JavascriptInterface
    public void endPage() {
        mBitmap.endPage();
    }

    /**
     * 完成打印任务的绘制
     */
    @JavascriptInterface
    public void endJob() {
        mBitmap.endJob();
    }

    /**
     * 返回多个页的打印图片
     */
    public List<Bitmap> getJobPages() {
        return mBitmap.getBitmaps();
    }

    /**
     * 设置绘图参数
     */
    @JavascriptInterface
    public void setDrawParam(String name, Object value) {
        mBitmap.setDrawParam(name, value);
    }

    /**
     * 返回当前元素放置时的旋转角度
     */
    @JavascriptInterface
    public int getItemOrientation() {
        return mBitmap.getItemOrientation();
    }

    /**
     * 设置元素放置时的旋转角度
     * 
     * @param orientation 旋转角度
     */
    @JavascriptInterface
    public void setItemOrientation(int orientation) {
        mBitmap.setItemOrientation(orientation);
    }

    /**
     * 返回当前元素放置时的水平对齐方式
     */
    @JavascriptInterface
    public int getItemHorizontalAlignment() {
        return mBitmap.getItemHorizontalAlignment();
    }

    /**
     * 设置元素放置时的水平对齐方式
     * 
     * @param align 水平对齐方式
     */
    @JavascriptInterface
    public void setItemHorizontalAlignment(int align) {
        mBitmap.setItemHorizontalAlignment(align);
    }

    /**
     * 返回当前元素放置时的垂直对齐方式
     */
    @JavascriptInterface
    public int getItemVerticalAlignment() {
        return mBitmap.getItemVerticalAlignment();
    }

    /**
     * 设置元素放置时的垂直对齐方式
     * 
     * @param align 垂直对齐方式
     */
    @JavascriptInterface
    public void setItemVerticalAlignment(int align) {
        mBitmap.setItemVerticalAlignment(align);
    }

    /**
     * 返回当前元素放置时的笔对齐方式
     */
    @JavascriptInterface
    public int getItemPenAlignment() {
        return mBitmap.getItemPenAlignment();
    }

    /**
     * 设置元素放置时的笔对齐方式
     * 
     * @param align 笔对齐方式
     */
    @JavascriptInterface
    public void setItemPenAlignment(int align) {
        mBitmap.setItemPenAlignment(align);
    }

    /**
     * 打印文字
     * 
     * @param text 文本
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @return true: 打印成功
     */
    @JavascriptInterface
    public boolean drawText(String text, double left, double top, double width, double height, double penWidth) {
        return drawTextRegular(text, left, top, width, height, penWidth, 0);
    }

    /**
     * 打印文字
     * 
     * @param text 要打印的文字
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @param option 字符样式
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawTextRegular(String text, double left, double top, double width, double height, double penWidth, int option) {
        return 0 == mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(penWidth), option);
    }

    /**
     * 打印文字
     * 
     * @param text 要打印的文字
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @param option 字符样式
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawTextWithIndent(String text, double left, double top, double width, double height, double penWidth, int option) {
        return 0 == mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(penWidth), option, true);
    }

    /**
     * 打印文字
     * 
     * @param text 要打印的文字
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @param option 字符样式
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawRichText(String text, double left, double top, double width, double height, double penWidth, int option) {
        return 0 == mBitmap.drawRichText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(penWidth), option);
    }

    /**
     * 打印一维条码
     * 
     * @param barcode 条码内容
     * @param type 条码类型
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param lineWidth 条码宽度（长度），单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean draw1DBarcode(String barcode, int type, double left, double top, double lineWidth, double height, double penWidth) {
        return 0 == mBitmap.draw1DBarcode(barcode, type, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(lineWidth), MM_2_01MM(height), MM_2_01MM(penWidth));
    }

    /**
     * 打印二维码
     * 
     * @param qrData 二维码内容
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param size 二维码打印大小，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean draw2DQRCode(String qrData, double left, double top, double size) {
        return 0 == mBitmap.draw2DQRCode(qrData, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(size), MM_2_01MM(size));
    }

    /**
     * 打印二维条码
     * 
     * @param pdfData 二维条码内容
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean draw2DPdf417(String pdfData, double left, double top, double width, double height) {
        return 0 == mBitmap.draw2DPdf417(pdfData, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
    }

    /**
     * 打印矩形
     * 
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawRectangle(double left, double top, double width, double height, double penWidth) {
        return 0 == mBitmap.drawRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(penWidth));
    }

    /**
     * 打印填充矩形
     * 
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean fillRectangle(double left, double top, double width, double height) {
        return 0 == mBitmap.drawFillRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
    }

    /**
     * 打印圆角矩形
     * 
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @param xRadius x圆角半径，单位：毫米
     * @param yRadius y圆角半径，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawRoundRectangle(double left, double top, double width, double height, double penWidth, double xRadius, double yRadius) {
        return 0 == mBitmap.drawRoundRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(xRadius), MM_2_01MM(yRadius), MM_2_01MM(penWidth));
    }

    /**
     * 打印填充圆角矩形
     * 
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param xRadius x圆角半径，单位：毫米
     * @param yRadius y圆角半径，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean fillRoundRectangle(double left, double top, double width, double height, double xRadius, double yRadius) {
        return 0 == mBitmap.drawFillRoundRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(xRadius), MM_2_01MM(yRadius));
    }

    /**
     * 打印椭圆
     * 
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawEllipse(double left, double top, double width, double height, double penWidth) {
        return 0 == mBitmap.drawEllipse(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(penWidth));
    }

    /**
     * 打印填充椭圆
     * 
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean fillEllipse(double left, double top, double width, double height) {
        return 0 == mBitmap.drawFillEllipse(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
    }

    /**
     * 打印圆形
     * 
     * @param centerX 圆心坐标，单位：毫米
     * @param centerY 圆心坐标，单位：毫米
     * @param radius 圆形半径，单位：毫米
     * @param penWidth 画笔宽度，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawCircle(double centerX, double centerY, double radius, double penWidth) {
        return 0 == mBitmap.drawEllipse(MM_2_01MM(centerX - radius), MM_2_01MM(centerY - radius), MM_2_01MM(radius * 2), MM_2_01MM(penWidth));
    }

    /**
     * 打印填充圆形
     * 
     * @param centerX 圆心坐标，单位：毫米
     * @param centerY 圆心坐标，单位：毫米
     * @param radius 圆形半径，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean fillCircle(double centerX, double centerY, double radius) {
        return 0 == mBitmap.drawFillEllipse(MM_2_01MM(centerX - radius), MM_2_01MM(centerY - radius), MM_2_01MM(radius * 2));
    }

    /**
     * 打印直线
     * 
     * @param startX 起点坐标，单位：毫米
     * @param startY 起点坐标，单位：毫米
     * @param stopX 终点坐标，单位：毫米
     * @param stopY 终点坐标，单位：毫米
     * @param penWidth 画笔宽度
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawLine(double startX, double startY, double stopX, double stopY, double penWidth) {
        return 0 == mBitmap.drawLine(MM_2_01MM(startX), MM_2_01MM(startY), MM_2_01MM(stopX), MM_2_01MM(stopY), MM_2_01MM(penWidth));
    }

    /**
     * 打印虚线
     * 
     * @param startX 起点坐标，单位：毫米
     * @param startY 起点坐标，单位：毫米
     * @param stopX 终点坐标，单位：毫米
     * @param stopY 终点坐标，单位：毫米
     * @param penWidth 画笔宽度
     * @param onOffs 要绘制的短线和空白，单位：毫米
     * @param phase 虚线的偏移量
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawDashLine(double startX, double startY, double stopX, double stopY, double penWidth, double[] onOffs, int phase) {
        if (onOffs == null) {
            return false;
        }
        int[] o = new int[onOffs.length];
        for (int i = 0; i < o.length; i++) {
            o[i] = MM_2_01MM(onOffs[i]);
        }
        return 0 == mBitmap.drawDashLine(MM_2_01MM(startX), MM_2_01MM(startY), MM_2_01MM(stopX), MM_2_01MM(stopY), MM_2_01MM(penWidth), o, o.length);
    }

    /**
     * 打印一种虚线样式
     * 
     * @param startX 起点坐标，单位：毫米
     * @param startY 起点坐标，单位：毫米
     * @param stopX 终点坐标，单位：毫米
     * @param stopY 终点坐标，单位：毫米
     * @param penWidth 画笔宽度
     * @param onOff1 要绘制的短线，单位：毫米
     * @param onOff2 要绘制的空白，单位：毫米
     */
    @JavascriptInterface
    public boolean drawDashLine2(double startX, double startY, double stopX, double stopY, double penWidth, double onOff1, double onOff2) {
        return 0 == mBitmap.drawDashLine(MM_2_01MM(startX), MM_2_01MM(startY), MM_2_01MM(stopX), MM_2_01MM(stopY), MM_2_01MM(penWidth), MM_2_01MM(onOff1), MM_2_01MM(onOff2));
    }

    /**
     * 打印两种虚线样式
     * 
     * @param startX 起点坐标，单位：毫米
     * @param startY 起点坐标，单位：毫米
     * @param stopX 终点坐标，单位：毫米
     * @param stopY 终点坐标，单位：毫米
     * @param penWidth 画笔宽度
     * @param onOff11 第一种样式的短线，单位：毫米
     * @param onOff12 第一种样式的空白，单位：毫米
     * @param onOff21 第二种样式的短线，单位：毫米
     * @param onOff22 第二种样式的空白，单位：毫米
     */
    @JavascriptInterface
    public boolean drawDashLine4(double startX, double startY, double stopX, double stopY, double penWidth, double onOff11, double onOff12, double onOff21, double onOff22) {
        return 0 == mBitmap.drawDashLine(MM_2_01MM(startX), MM_2_01MM(startY), MM_2_01MM(stopX), MM_2_01MM(stopY), MM_2_01MM(penWidth), MM_2_01MM(onOff11), MM_2_01MM(onOff12), MM_2_01MM(
                onOff21), MM_2_01MM(onOff22));
    }

    /**
     * 打印图片
     * 
     * @param filename 图片文件
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param threshold 图片处理阈值
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawImageWithThreshold(String filename, double left, double top, double width, double height, int threshold) {
        return 0 == mBitmap.drawImage(filename, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold);
    }

    /**
     * 打印图片
     * 
     * @param filename 图片文件
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawImage(String filename, double left, double top, double width, double height) {
        return 0 == mBitmap.drawImage(filename, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
    }

    /**
     * 打印图片
     * 
     * @param filename 图片文件
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawImageWithActualSize(String filename, double left, double top) {
        return 0 == mBitmap.drawImage(filename, MM_2_01MM(left), MM_2_01MM(top));
    }

    /**
     * 打印图片
     * 
     * @param image Bitmap图片
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param threshold 图片处理阈值
     * @return true: 绘制成功
     */
    public boolean drawBitmapWithThreshold(Bitmap image, double left, double top, double width, double height, int threshold) {
        return 0 == mBitmap.drawBitmap(image, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold);
    }

    /**
     * 打印图片
     * 
     * @param image Bitmap图片
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @return true: 绘制成功
     */
    public boolean drawBitmap(Bitmap image, double left, double top, double width, double height) {
        return 0 == mBitmap.drawBitmap(image, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
    }

    /**
     * 打印图片
     * 
     * @param image Bitmap图片
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @return true: 绘制成功
     */
    public boolean drawBitmapWithActualSize(Bitmap image, double left, double top) {
        return 0 == mBitmap.drawBitmap(image, MM_2_01MM(left), MM_2_01MM(top));
    }

    /**
     * 打印图片
     * 
     * @param input Bitmap数据流
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @param threshold 图片处理阈值
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithThreshold(InputStream input, double left, double top, double width, double height, int threshold) {
        return 0 == mBitmap.drawBitmap(input, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold);
    }

    /**
     * 打印图片
     * 
     * @param input Bitmap数据流
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @param width 打印范围，单位：毫米
     * @param height 打印范围，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawBitmapStream(InputStream input, double left, double top, double width, double height) {
        return 0 == mBitmap.drawBitmap(input, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
    }

    /**
     * 打印图片
     * 
     * @param input Bitmap数据流
     * @param left 坐标，单位：毫米
     * @param top 坐标，单位：毫米
     * @return true: 绘制成功
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithActualSize(InputStream input, double left, double top) {
        return 0 == mBitmap.drawBitmap(input, MM_2_01MM(left), MM_2_01MM(top));
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 私有函数
    ///////////////////////////////////////////////////////////////////////////////
    
    // 毫米转换为0.01毫米
    private static int MM_2_01MM(double in) {
        return (int) (in * 100);
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // 私有成员
    ///////////////////////////////////////////////////////////////////////////////
    
    protected final IDzPrinter mPrinter;
    
    protected final IAtBitmap mBitmap;
}
