package zalmeno.upload;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Classe astratta per la gestione di un upload di files
 */
public abstract class SecurityFileManager {
  /**
   * Directory principale di upload
   */
  private String dirName;

  /**
   * Costruttore
   *
   * @param dirName Directory principale di upload
   */
  public SecurityFileManager(String dirName) {
    this.dirName = dirName;
  }


  /**
   * @return Directory principale di upload
   */
  public String getDirName() {
    return this.dirName;
  }

  /**
   * @param dirName Directory principale di upload
   */
  public void setDirName(String dirName) {
    this.dirName = dirName;
  }


  /**
   * Esegue l'upload in una dir di download generata secondo le regole dell'implementazione
   *
   * @param base64FileByteArray File caricato
   * @throws Exception
   */
  public void doUpload(byte[] base64FileByteArray) throws Exception {
    doUpload(base64FileByteArray, null);
  }

  /**
   * Esegue l'upload in una dir di download creata secondo le regole dell'implementazione e con un fileName generato secondo le regole dell'implementazione e con un suffisso definito dal chiamante
   *
   * @param fileByteArray File caricato
   * @param fileName      Suffisso nome file generato
   * @return Il nome prefisso - data odierna - fileName
   * @throws Exception
   */
  public String doUpload(byte[] fileByteArray, String fileName) throws Exception {
    // A null fileName yields a name made of prefix and timestamp only.
    return doUploadFile(fileByteArray, fileName).getName();
  }

  /**
   * Esegue l'upload in una dir di download creata secondo le regole dell'implementazione e con un fileName generato secondo le regole dell'implementazione e con un suffisso definito dal chiamante
   *
   * @param fileByteArray File caricato
   * @param fileName      Suffisso nome file generato
   * @return Il file scritto, con nome prefisso - data odierna - fileName
   * @throws Exception
   */
  public File doUploadFile(byte[] fileByteArray, String fileName) throws Exception {
    // Two uploads with the same name in the same millisecond get the same path, and the second
    // write replaces the first.
    String filePath = buildFilePath(getFileNameComplete(fileName));

    File file = new File(filePath);


    // se necessario, decodifico il conteuto codificato in base64
    if (isBase64(fileByteArray)) {
      // Base64 content is stored decoded, so the file on disk holds the raw bytes.
      FileUtils.writeByteArrayToFile(file, Base64.decodeBase64(fileByteArray));
    } else {
      FileUtils.writeByteArrayToFile(file, fileByteArray);
    }

    return file;
  }

  /**
   * Esegue l'upload di un file già esistente sul fileSystem (spostandolo nella dir richiesta)
   *
   * @param srcFile File da caricare
   * @throws Exception
   */
  public File doUploadFile(File srcFile, String destFileName) throws Exception {
    String destFilePath = buildFilePath(getFileNameComplete(destFileName));

    File destFile = new File(destFilePath);
    try {
      // An existing destination also fails the move. Every IOException is replaced by one carrying
      // only the two paths.
      FileUtils.moveFile(srcFile, destFile);
    } catch (IOException ioEx) {
      throw new IOException("Move " + srcFile.getAbsolutePath() + " to " + destFile + " failed!");
    }

    return destFile;
  }


  /**
   * Esegue il download del file
   *
   * @param fileName nome del file (compreso di suffisso e prefisso)
   * @return contenuto del file, decodificato se in base64
   * @throws Exception
   */
  public byte[] doDownload(String fileName) throws Exception {
    String filePath = buildFilePath(fileName);

    File file = new File(filePath);

    byte[] fileByteArray = FileUtils.readFileToByteArray(file);

    // Content is decoded on read as well, because files written by other means may still hold
    // base64.
    if (isBase64(fileByteArray)) {
      return Base64.decodeBase64(fileByteArray);
    } else {
      return fileByteArray;
    }
  }

  /**
   * Recupera il file sul file system dato il relativo nome
   * (se il contenuto è in base64 viene riscritto decodificato)
   *
   * @param fileName nome incluso di prefisso e suffisso
   * @throws Exception
   */
  public File getFile(String fileName) throws Exception {
    String filePath = buildFilePath(fileName);
    File fileOnDisk = new File(filePath);

    byte[] fileByteArray = FileUtils.readFileToByteArray(fileOnDisk);
    if (isBase64(fileByteArray)) {
      // The decoded bytes replace the file on disk, so later reads see raw content.
      FileUtils.writeByteArrayToFile(fileOnDisk, Base64.decodeBase64(fileByteArray));
    }


    return fileOnDisk;
  }


  /**
   * @return true se il contenuto, spazi esclusi, e' una codifica base64 completa (e non solo testo con caratteri base64)
   */
  private static boolean isBase64(byte[] fileByteArray) {
    // ISO-8859-1 maps every byte to one char, so the round-trip comparison sees the exact bytes.
    String content = StringUtils.deleteWhitespace(new String(fileByteArray, StandardCharsets.ISO_8859_1));
    // Content counts as base64 only if decoding and re-encoding reproduce it. "QUJD" passes. "ABC"
    // fails because re-encoding adds "=" padding. Any text that round-trips, such as "abcd", also
    // counts.
    return Base64.isBase64(fileByteArray) && content.equals(Base64.encodeBase64String(Base64.decodeBase64(content)));
  }

  /**
   * @return Sottodirectory di upload
   */
  protected String getSubDirName() {
    return "";
  }

  /**
   * @return Prefisso nome file generato
   */
  protected String getFileNamePrefix() {
    return "";
  }

  /**
   * @return : data corrente, formattata come yyyyMMddHHmmssSSS
   */
  protected String getFileNameData() {
    return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
  }

  /**
   * @param fileName Suffisso nome file generato
   * @return Il nome prefisso - data odierna - fileName
   */
  protected String getFileNameComplete(String fileName) {
    String fileNamePrefix = getFileNamePrefix();
    String fileNameData = getFileNameData();
    // A subclass returning a blank date still gets the current timestamp, so the name always
    // carries one.
    if (StringUtils.isBlank(fileNameData))
      fileNameData = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    String fileNameSuffix = StringUtils.trimToEmpty(fileName);

    // Parts are joined without separators: prefix "doc_" and name "a.pdf" give "doc_" + 17 digits
    // + "a.pdf".
    return StringUtils.trimToEmpty(fileNamePrefix)
      + fileNameData
      + StringUtils.trimToEmpty(fileNameSuffix);
  }

  /**
   * Costruisce il percorso completo del file: directory principale, sottodirectory e nome del file.
   */
  protected String buildFilePath(String fileNameComplete) {
    String dirName = getDirName();
    String subDirName = getSubDirName();

    StringBuilder filePathBuilder = new StringBuilder();
    filePathBuilder.append(StringUtils.trimToEmpty(dirName));
    filePathBuilder.append(File.separator);
    filePathBuilder.append(StringUtils.trimToEmpty(subDirName));
    filePathBuilder.append(File.separator);

    // The base is taken before the file name is appended. Dir "/data/up" with an empty subdir
    // gives "/data/up//", collapsed to "/data/up/".
    String baseDirPath = filePathBuilder.toString().replaceAll("//", "/");

    filePathBuilder.append(fileNameComplete);

    String filePath = filePathBuilder.toString();

    filePath = filePath.replaceAll("//", "/");

    Path basePath = Paths.get(baseDirPath).toAbsolutePath().normalize();
    Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
    // After normalisation the target must lie under the base directory. A name like "../x" that
    // resolves outside it throws.
    if (!targetPath.startsWith(basePath)) {
      throw new IllegalArgumentException("File name not allowed: " + fileNameComplete);
    }

    return filePath;
  }

}
