package cn.alvarex.util;

import java.io.File;

/**
 * 将文件信息归类处理:文件类型,服务器文件名称,上传时原文件名称,磁盘文件名称
 */
class UploadFileInfo {
  /**
   * 文件上存放服务器的目录路径，该对象构造后不能改
   */
  private String dir;

  /**
   * 文件上存放服务器上的文件名，该对象构造后不能改
   */
  private String fileName;

  /**
   * 文件类型
   */
  private String type;

  /**
   * 上传时的文件原名称
   */
  private String orgFileName;

  /**
   * 服务器中文件名称
   */
  private String snoFileName;

  /**
   * 作用：构造函数
   * @param dir 目录路径
   * @param fileName 磁盘中文件名称
   * @param type 类型
   * @param orgFileName 保存的文件原名称
   * @param snoFileName 服务器中文件名称
   */
  UploadFileInfo(String dir, String fileName, String type, String orgFileName,
                 String snoFileName) {
    // All values are stored as given. None is checked for null.
    this.dir = dir;
    this.fileName = fileName;
    this.type = type;
    this.orgFileName = orgFileName;
    this.snoFileName = snoFileName;
  }

  /**
   * 作用：将文件类型
   * @return 类型
   */
  public String getType() {
    return type;
  }

  /**
   * 作用：取得服务器文件名称
   * @return
   */
  public String getFileName() {
    return fileName;
  }

  /**
   *
   * 作用： 取得在磁盘中的文件名
   * @return
   */
  public String getSnoFileName() {
    return snoFileName;
  }

  /**
   *
   * 作用：取得上传时的原文件名
   * @return
   */
  public String getOrgFileName() {
    return orgFileName;
  }

  /**
   *作用：取得文件在服务器目录中的File对象
   * @return
   */
  public File getFile() {
    // Returns null when dir or fileName is unset. The path itself is built from snoFileName.
    if (dir == null || fileName == null) {
      return null;
    } else {
      return new File(dir + File.separator + snoFileName);

    }
  }
}
