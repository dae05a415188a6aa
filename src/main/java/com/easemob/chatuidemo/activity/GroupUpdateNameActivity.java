/*
 * Lets the user rename a chat group: the group id comes from the launching intent, the field is
 * prefilled with the current name, and commit sends the new name through the group manager.
 * Success reports RESULT_OK and closes; an EaseMobException shows a toast and keeps the screen
 * open.
 */
package com.easemob.chatuidemo.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

public class GroupUpdateNameActivity extends BaseActivity {
    private String TAG = getClass().getName();
    private String groupId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.easemob_activity_update_group_name);

        final EditText input = (EditText) findViewById(R.id.update_group_name_input_et);
        View commitBtn = findViewById(R.id.update_group_name_commit_btn);

        groupId = getIntent().getStringExtra("groupId");
        EMGroup group = EMGroupManager.getInstance().getGroup(groupId);

        input.setText(group.getGroupName());

        commitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an exactly empty string is rejected; whitespace-only names still go to the
                // server.
                if ("".equals(input.getText().toString())) {
                    Toast.makeText(GroupUpdateNameActivity.this, "请输入群昵称！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Called directly in the click handler, so the toast and finish below run
                        // only after it returns without throwing.
                        EMGroupManager.getInstance().changeGroupName(groupId, input.getText().toString());
                        Toast.makeText(GroupUpdateNameActivity.this, "修改昵称成功！", Toast.LENGTH_SHORT).show();
                        // Lets the caller know the name changed.
                        setResult(RESULT_OK);
                        finish();
                    } catch (EaseMobException e) {
                        Toast.makeText(GroupUpdateNameActivity.this, "服务异常，修改昵称失败！", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "update group name exception!", e);
                    }
                }
            }
        });
    }

    /**
     * Closes without setting a result, so the caller sees the default cancelled result.
     */
    public void back(View view) {
        finish();
    }
}
