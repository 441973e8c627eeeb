// Stand-in for Huawei ML Kit's analyzer factory (not served here); its text analyzer hands the
// work to Debian's tesseract.
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

public class MLAnalyzerFactory {
  private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

  public static MLAnalyzerFactory getInstance() {
    return INSTANCE;
  }

  public MLTextAnalyzer getLocalTextAnalyzer() {
    return new MLTextAnalyzer();
  }
}
