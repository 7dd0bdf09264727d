/*
 * Wraps a FileSystem for the Dpdl engine and turns every failure into -1 or DpdlEngine.lastError
 * instead of an exception. The constructor builds the file system on first use with a stats tree,
 * then reopens it and bumps a counter. openFile stores files in a fixed ring of slots, and the
 * slot index is the handle that writeFile and readFile take. printTree walks the loaded tree
 * recursively.
 */
package unnamed;

import static dpdl.dpdlDpdlEngine.EngineSettings.MAX_FILES_FS;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlLogging.DpdlLogger;

public final class FileSystemManager {
	private FileSystem fileSystem = null;
	/**
	 * Handles returned by openFile index this array, whose length is MAX_FILES_FS; slots are
	 * reused in order once it fills.
	 */
	private FsFile openFiles[] = null;
	private int nextFileSlot;
	
	public FileSystemManager(String name){
		initOpenFiles();
		initNextFileSlot();

		String fsName = name;
		try{
			boolean fsExisting = FileSystem.exists(fsName);
			if(!fsExisting){
				fileSystem = FileSystem.create(fsName);
				// Create directory stats (access logging)
				Directory root = fileSystem.getRoot();
				Directory stats = root.getDirectory("stats");
				FsFile cnt = stats.getFile("cnt.bin");
				cnt.writeInt(1);
				Directory log = stats.getDirectory("log");
				FsFile access = log.getFile("access.txt");
				String text = "";
				text += "\tdate" + "          time" + "     user\n";
				text += "\t"+ "------------------------------------------------\n";
				access.writeString(text);
				fileSystem.close();
			}
			fileSystem = FileSystem.open(fsName);
			FsFile cntFile = fileSystem.getFile("/stats/cnt.bin");
			// Each construction adds one, so the first run leaves cnt.bin at 2 and the third run
			// leaves it at 4.
			int cnt = cntFile.readInt();
			cnt += 1;
			cntFile.writeInt(cnt);
		}catch(Exception e){
			DpdlLogger.log("Error in initializing FS");
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		
	}

	private void initNextFileSlot(){
		nextFileSlot = 0;
	}

	private void initOpenFiles(){
		openFiles = new FsFile[MAX_FILES_FS];
	}

	public final int close(){
		try{
			fileSystem.close();
			return DpdlEngine.defaultInstance;
		}catch (Exception e){
			return -1;
		}
	}

	public final int openDirectory(String path){
		try {
			// Creates a directory directly under root; a path containing '/' or an existing name
			// makes getDirectory throw, so -1 is returned.
			fileSystem.getRoot().getDirectory(path);
			return DpdlEngine.defaultInstance;
		} catch (Exception e) {
			return -1;
		}
	}

	public final int openFile(String path, String filename){
		try {
			Directory dir = fileSystem.getDirectory(path);
			// Directory.getFile creates a new file, so naming an existing entry fails with -1.
			FsFile file = dir.getFile(filename);
			// Once the counter reaches MAX_FILES_FS, the next file goes to slot 0 and replaces the
			// handle stored there.
			if(nextFileSlot>MAX_FILES_FS-1){
				nextFileSlot = 0;
			}
			openFiles[nextFileSlot] = file;
			nextFileSlot++;
			return nextFileSlot-1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	public final int writeFile(int fileId, String text){
		try {
			if(fileId<0||fileId>=MAX_FILES_FS||openFiles[fileId]==null){
				return -1;
			}
			// Replaces the whole record with the text's bytes in the platform default charset;
			// nothing is appended.
			openFiles[fileId].writeData(text.getBytes());
			return DpdlEngine.defaultInstance;
		} catch (Exception e) {
			return -1;
		}
	}

	public final String readFile(int fileId){
		try {
			if(fileId<0||fileId>=MAX_FILES_FS||openFiles[fileId]==null){
				return DpdlEngine.lastError;
			}
			return openFiles[fileId].readString();
		} catch (Exception e) {
			return DpdlEngine.lastError;
		}
	}

	public final int printTree(){
		printDirectory(this.fileSystem.getRoot(), 0);
		return 0;
	}

	private void printDirectory(Directory dir, int indent) {
	    if (dir == null) {
	        DpdlLogger.log("null dir");
	        return;
	    }
	    printIndent(indent);
	    String name = dir.getName();
	    Directory[] subDirectories = dir.listDirectories();
	    FsFile[] files = dir.listFiles();

	    if (name == null) {
	        DpdlLogger.log("directory not mounted");
	    } else {
	    	DpdlLogger.log(name + "/");
	    }

	    // Children indent one column past this name and its slash: the root's empty name gives 1,
	    // and stats at indent 1 passes 7 to its entries.
	    indent += name.length() + 1;

	    if (subDirectories != null) {
	        for (int i = 0; i < subDirectories.length; i++) {
	            printDirectory(subDirectories[i], indent);
	        }
	    }

	    if (files != null) {
	        for (int i = 0; i < files.length; i++) {
	            printIndent(indent);
	            System.out.println(files[i].getName());
	        }
	    }
	}

	private static void printIndent(int times) {
	    for (int i = 0; i < times; i++) {
	        System.out.print(" ");
	    }
	}
}
