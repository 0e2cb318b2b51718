/*
 * Stand-in for the product's upload helper: saves the file part of a multipart request in the
 * folder with commons-fileupload and returns its bare name, or a text starting with "Error".
 */
package pac1.Bean;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class CommonFileUpload {

  public String getFileDataFromFile(HttpServletRequest request, HttpServletResponse response, String folder) {
    try {
      if (!ServletFileUpload.isMultipartContent(request))
        return "Error: the request is not a multipart upload";
      List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
      for (FileItem item : items) {
        if (item.isFormField() || item.getName() == null || item.getName().isEmpty())
          continue;
        String name = new File(item.getName()).getName();
        item.write(new File(folder, name));
        return name;
      }
      return "Error: no file was uploaded";
    } catch (Exception e) {
      return "Error in uploading file: " + e.getMessage();
    }
  }
}
