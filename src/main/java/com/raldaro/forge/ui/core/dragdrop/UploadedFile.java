package com.raldaro.forge.ui.core.dragdrop;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.data.StandardType;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a single file uploaded from a browser.
 *
 */
public interface UploadedFile extends TypedObject {
  /**
   * The type that describes all uploaded file objects.
   */
  Type UPLOADED_FILE_TYPE = (Type) NameRegistry.getObject("forge.io.UploadedFile");

  /**
   * Construct a list of uploaded files type ({@code List<UploadedFile>}).
   */
  Type UPLOADED_FILE_LIST_TYPE =
      StandardType.LIST.construct(new TypeArgument(UPLOADED_FILE_TYPE));

  /**
   * Retrieve the name of the file that was uploaded.
   *
   * @return the name of the file that was uploaded.
   */
  @NotNull
  String getName();

  /**
   * Retrieve the size of the file that was uploaded (in bytes).
   *
   * @return the size of the file that was uploaded (in bytes).
   */
  long getSize();

  /**
   * Retrieve the content type of the file that was uploaded.
   *
   * @return the content type of the file that was uploaded.
   */
  @NotNull
  String getContentType();

  /**
   * Reading the uploaded content can fail with IOException, so callers must handle it. getSize
   * reports the content's length in bytes.
   */
  @NotNull
  InputStream getInputStream() throws IOException;

  /**
   * Deletes the stored upload.
   */
  void delete();
}
