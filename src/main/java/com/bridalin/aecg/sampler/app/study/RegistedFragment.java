/*
 * Shows the undone Ecg records from EcgBLL as a list with an icon, patient name and bed number.
 * Tapping a row returns that Ecg to the host activity as the "ecg" result and finishes the
 * activity. Long-pressing a row opens a context menu with one item that deletes the record and
 * reloads the list. Row positions index ecgList, because each reload rebuilds the adapter from it
 * in the same order.
 */
package com.bridalin.aecg.sampler.app.study;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.model.Ecg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已登记的Fragment
 */
public class RegistedFragment extends Fragment implements AdapterView.OnItemClickListener {

    private EcgBLL ecgBLL;

    private ListView listViewUndone;

    /**
     * Replaced on each loadData and kept in the same order as the adapter rows, so a row position
     * indexes it directly.
     */
    private List<Ecg> ecgList;

    private String msg1;
    private String msg2;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Setup happens here because getView() is available once onCreateView has returned.
        super.onActivityCreated(savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        // 加载显示资源
        loadResource();

        // 初始化列表组件
        listViewUndone = this.getView().findViewById(R.id.fragmentEcgRegistedListView);

        // 创建EcgBLL
        this.ecgBLL = new EcgBLL(this.getActivity());

        // 加载Ecg列表
        this.loadData();

        // 设置list点击事件
        listViewUndone.setOnItemClickListener(this);

        // 设置上下文菜单
        registerForContextMenu(listViewUndone);
    }

    /**
     * 加载显示资源
     */
    void loadResource() {
        // The header and the single item of the context menu.
        msg1 = getString(R.string.frag_ecg_reg_msg1);
        msg2 = getString(R.string.frag_ecg_reg_msg2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ecg_registed, container, false);
    }

    /**
     * 创建上下文菜单
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the value onContextItemSelected checks before deleting.
        menu.setHeaderTitle(msg1);
        // 设置菜单项
        menu.add(1, 1, 1, msg2);
    }

    /**
     * 菜单项目点击事件
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ListView was registered for the context menu, so the menu info is adapter info that
        // carries the row position.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.i("test", "position:" + String.valueOf(menuInfo.position));
        Ecg ecg = this.ecgList.get(menuInfo.position);
        Log.i("test", "item id:" + String.valueOf(item.getItemId()));
        // Only item id 1 deletes. The reload rebuilds ecgList and the adapter, so later positions
        // match the remaining records.
        if (item.getItemId() == 1) {
            // 删除记录
            this.ecgBLL.delete(ecg.id);
            // 重新加载
            this.loadData();
        }

        // Returns true for every item, consuming the selection.
        return true;
    }

    /**
     * 点击列表项目后
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 将选中的ECG对象传回上级界面
        Ecg ecg = this.ecgList.get(position);
        // Uses the same "ecg" key as ExamListFragment's result.
        Intent intent = new Intent();
        intent.putExtra("ecg", ecg);
        this.getActivity().setResult(Activity.RESULT_OK, intent);
        // 结束当前Activity
        this.getActivity().finish();
    }

    /**
     * 加载未完成的ECG列表
     */
    private void loadData() {
        // 取得未完成的Ecg列表
        this.ecgList = this.ecgBLL.getUndoneEcgList();
        // 创建列表显示对象
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        // The map keys must match the "from" array given to SimpleAdapter below, which binds each
        // key to the view id at the same index.
        for (int i = 0; i < this.ecgList.size(); i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            // SimpleAdapter treats an integer bound to an ImageView as a drawable resource id.
            listItem.put("imageViewIcon", R.mipmap.undone);
            listItem.put("textViewPatientName",
                    this.ecgList.get(i).patientName);
            listItem.put("textViewBedNo", this.ecgList.get(i).bedNo);
            listItems.add(listItem);
        }

        // 创建适配器
        SimpleAdapter listItemAdapter = new SimpleAdapter(this.getActivity(),
                listItems, R.layout.item_ecg_undone, new String[]{
                "imageViewIcon", "textViewPatientName",
                "textViewBedNo",
        }, new int[]{
                R.id.itemUndoneImageView, R.id.itemUndoneTextViewPatName,
                R.id.itemUndoneTextViewBedNo,
        });

        // 添加并且显示
        listViewUndone.setAdapter(listItemAdapter);
    }
}
