/*
 * Lists saved account names on a page of their own. Tapping a row passes its index to the callback
 * and then leaves the page as the back key would. The back button leaves without a choice. Rows
 * reuse the login page's item layout with the delete button hidden.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.utils.IntCallback;

import java.util.ArrayList;

/**
 * 已保存账号列表：点选一个账号交给回调，再经返回键的路径回到下面的登录页。
 */
public class AccountListViewNew extends BaseView {
    /**
     * The page uses this activity's onBackPressed to leave, both after a choice and from the back
     * button.
     */
    private Activity ownerActivity;
    private Context mContext;

    public AccountListViewNew(Activity owner, IActivityManager mgr, ArrayList<String> userNames,
                              final IntCallback callback) {
        // The activity's base context is used for the layout and for every resource id lookup
        // below.
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_account_list"));
        mContext = owner.getBaseContext();
        ownerActivity = owner;
        ListView listView = findViewById(ResUtil.getId(mContext, "guild_account_listview"));
        // Each string fills the guild_account_name TextView of a guild_account_list_item row. The
        // list is shown in the order given, so a position maps straight back to an index of
        // userNames.
        listView.setAdapter(new ArrayAdapter<String>(mContext, ResUtil.getLayoutId(mContext, "guild_account_list_item"),
                ResUtil.getId(mContext, "guild_account_name"), userNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // 删除按钮只属于登录页自己的列表，这里只用来选择
                row.findViewById(ResUtil.getId(mContext, "guild_account_dele")).setVisibility(View.GONE);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback runs first with the index, for example 2 for the third name, and
                // only then is the page left.
                callback.onResult(position);
                ownerActivity.onBackPressed();
            }
        });
        findViewById(ResUtil.getId(mContext, "guild_account_list_back")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The id is looked up by name on each click and compared with the view's id.
        if (v.getId() == ResUtil.getId(mContext, "guild_account_list_back")) {
            ownerActivity.onBackPressed();
        }
    }
}
