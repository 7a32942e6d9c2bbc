package com.daldador.fastbi.http;

public interface OnTaskFinishListener {

  /**
   * 在主线程回调: HTTP 状态码与返回内容; 连不上服务器时状态码为 -1, 内容为提示语
   */
  public void onFinish(int retCode, String serverInfo, Object formatResult);
}
