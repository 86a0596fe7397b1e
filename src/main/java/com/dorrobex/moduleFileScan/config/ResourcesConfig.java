/*
 * Reads a script call's scan options into public fields: file types, sort order, path, page
 * number, page size, title and whether to scan subfolders. APIFileScan builds one for each refresh
 * or open call.
 */
package com.dorrobex.moduleFileScan.config;

import android.graphics.Bitmap;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ResourcesConfig {
    private Bitmap bgBitmap;
    private UZWidgetInfo widgetInfo;
    /**
     * 媒体库文件的类型：png、jpg、gif等
     */
    public String[] fileTypes;

    /**
     * 查询结果的排序方式： asc升序 desc降序
     */
    public String orderBy;

    /**
     * 文件path地址
     */
    public String path;

    /**
     * 当前页数
     */
    public String pageNo;

    /**
     * 文件主题名称
     */
    public String title;

    /**
     * 单次查询数量
     */
    public String pageSize;

    public Boolean isScanChild;

    public UZModuleContext uzModuleContext;

    public ResourcesConfig(UZModuleContext moduleContext, UZWidgetInfo widgetInfo) {
        this.widgetInfo = widgetInfo;
        this.uzModuleContext = moduleContext;
        // An absent fileType gives an empty array, but an empty array such as [] leaves fileTypes
        // null, because it is set only when at least one string was read; ["png","jpg"] gives
        // {"png","jpg"}.
        JSONArray fileType = moduleContext.optJSONArray("fileType");
        if (fileType != null) {
            List<String> typeList = new ArrayList<String>();
            for (int i = 0; i < fileType.length(); i++) {
                try {
                    // An element that getString rejects is printed and skipped, so later elements
                    // are still read.
                    typeList.add(fileType.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (typeList.size() > 0) {
                fileTypes = typeList.toArray(new String[typeList.size()]);
            }
        } else {
            fileTypes = new String[0];
        }
        // Either order is accepted case-insensitively and kept as sent, so "ASC" stays "ASC"; an
        // absent key or any other value, such as "name", becomes "desc".
        String requestedOrder = moduleContext.optString("orderBy", "desc");
        if (requestedOrder != null) {
            if (requestedOrder.equalsIgnoreCase("asc") || requestedOrder.equalsIgnoreCase("desc")) {
                orderBy = requestedOrder;
            } else {
                orderBy = "desc";
            }
        }
        path = moduleContext.optString("path");
        // Page number and size are kept as strings and not parsed here.
        pageNo = moduleContext.optString("pageNo");
        pageSize = moduleContext.optString("pageSize");
        title = moduleContext.optString("title");
        isScanChild = moduleContext.optBoolean("isScanChild");
    }

}
