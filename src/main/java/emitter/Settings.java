package emitter;

import codegen.CodegenConfig;

/** Holds the language settings of the configuration. */
public class Settings {
	/**
	 * Reads the configured language once, when this object is built.
	 */
	public Settings() {
		this.settings = CodegenConfig.getInstance().getLanguage();
	}

	private CodegenConfig.Language settings;
}
