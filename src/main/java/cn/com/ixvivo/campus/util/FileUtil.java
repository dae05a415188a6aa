/*
 * Renames a file inside one directory, doing nothing when the names match, the source is missing
 * or the target exists, and logging each outcome.
 */
package cn.com.ixvivo.campus.util;

import java.io.File;

public class FileUtil {

	/**
	 * 将文件重命名
	 * 
	 * @param path
	 *            文件所在路径
	 * @param oldname
	 *            文件原来的名称
	 * @param newname
	 *            文件新的名称
	 */
	public static void renameFile(String path, String oldname, String newname) {
		if (!oldname.equals(newname)) {// 新的文件名和以前文件名不同时,才有必要进行重命名
			// Both paths are built as path + separator + name, so path names the directory and
			// each name is a bare file name.
			File oldfile = new File(path + File.separator + oldname);
			File newfile = new File(path + File.separator + newname);
			if (!oldfile.exists()) {
				MyLog.w("CAMPUS", "原文件" + oldfile.getAbsolutePath()
						+ "不存在,不能重命名");
				return;// 重命名文件不存在
			}
			if (newfile.exists()) {// 若在该目录下已经有一个文件和新文件名相同，则不允许重命名
				MyLog.w("CAMPUS", "新文件" + newfile.getAbsolutePath()
						+ "已存在,不需要重命名");
			} else {
				oldfile.renameTo(newfile);
				MyLog.i("CAMPUS", "文件成功命名");
			}
		}

	}
}
