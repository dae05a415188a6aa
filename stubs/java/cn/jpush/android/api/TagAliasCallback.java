// Stand-in for the JPush SDK (outside library): the callback that setAliasAndTags answers with a result code.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
