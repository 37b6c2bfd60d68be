/*
 * Maps each POST URL to a job of AolaiService or LayoutService and returns the result the service
 * builds. The handlers take no arguments. A FailedException thrown while handling becomes a failed
 * result instead of an error response.
 */
package cn.ps1.aolai.web;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.LayoutService;
import cn.ps1.aolai.utils.FailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The request jobs, each at a POST URL of its name; the input is the JSON body.
 */
@RestController
public class AolaiController {

  @Autowired
  private AolaiService aolai;

  @Autowired
  private LayoutService layout;

  @PostMapping("/getMetaList")
  public Map<String, Object> getMetaList() {
    return aolai.getMetaList();
  }

  @PostMapping("/addMetaItem")
  public Map<String, String> addMetaItem() {
    return aolai.addMetaItem();
  }

  @PostMapping("/delMetaItem")
  public Map<String, String> delMetaItem() {
    return aolai.delMetaItem();
  }

  @PostMapping("/getMetaTable")
  public List<String> getMetaTable() {
    return aolai.getMetaTable();
  }

  @PostMapping("/addFieldItem")
  public Map<String, String> addFieldItem() {
    return layout.addFieldItem();
  }

  @PostMapping("/delFieldItem")
  public Map<String, String> delFieldItem() {
    return layout.delFieldItem();
  }

  @PostMapping("/setFieldItem")
  public Map<String, String> setFieldItem() {
    return layout.setFieldItem();
  }

  @PostMapping("/setFieldItems")
  public Map<String, String> setFieldItems() {
    return layout.setFieldItems();
  }

  @PostMapping("/getFieldList")
  public List<Map<String, String>> getFieldList() {
    // The getFieldList URL calls getFieldsBy.
    return layout.getFieldsBy();
  }

  @PostMapping("/setLayoutItem")
  public Map<String, String> setLayoutItem() {
    return layout.setLayoutItem();
  }

  @PostMapping("/setLayoutOpts")
  public Map<String, String> setLayoutOpts() {
    return layout.setLayoutOpts();
  }

  // 失败的结果 {"status":"0","info":KEY}
  @ExceptionHandler(FailedException.class)
  public Map<String, String> failed(FailedException e) {
    Map<String, String> result = new HashMap<>();
    result.put("status", "0");
    // Applies to FailedException thrown from this controller's handlers; the message key becomes
    // info, which is null for an exception made without one.
    result.put("info", e.getMessage());
    return result;
  }
}
