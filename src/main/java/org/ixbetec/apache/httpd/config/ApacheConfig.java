package org.ixbetec.apache.httpd.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The tree of one configuration file. Files brought in by Include lines hang below it as
 * ApacheConfig trees of their own.
 */
public class ApacheConfig extends ContainerDirective {

	private static final long serialVersionUID = 1L;

	String md5sum;
	String includedBy;

	public ApacheConfig(File file) {
		super("ApacheConfig", file, 0);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getMd5sum() {
		return md5sum;
	}

	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}

	/** The file and line ("path:line") of the Include that brought this file in. */
	public String getIncludedBy() {
		return includedBy;
	}

	public void setIncludedBy(String includedBy) {
		this.includedBy = includedBy;
	}

	/**
	 * Every ApacheConfig that Include nodes below this one bring in, nested ones too, in source
	 * order.
	 */
	public List<ApacheConfig> getSubTrees() {
		List<ApacheConfig> trees = new ArrayList<ApacheConfig>();
		collectSubTrees(this, trees);
		return trees;
	}

	static void collectSubTrees(ContainerDirective container, List<ApacheConfig> trees) {
		for (AbstractDirective d : container.getChildren()) {
			if (d instanceof ApacheConfig)
				trees.add((ApacheConfig) d);
			if (d instanceof ContainerDirective)
				collectSubTrees((ContainerDirective) d, trees);
		}
	}

	public List<File> getFiles() {
		List<File> files = new ArrayList<File>();
		for (ApacheConfig cfg : getSubTrees())
			files.add(cfg.getFile());
		return files;
	}

	/**
	 * The text of this file alone: included files are not written out.
	 */
	public String toPlainTxt() {
		StringBuffer s = new StringBuffer();
		for (Directive d : getChildren())
			s.append(d.toPlainTxt() + "\n");
		return s.toString();
	}
}
