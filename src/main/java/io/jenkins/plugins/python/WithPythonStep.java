/*
 * A block-taking Pipeline step, withPython, that collects options for the Python version or tool,
 * the system Python or an explicit home, the download mirror, the virtual environment, CUDA and
 * uv. Every string setter trims its value and turns blank input into null, so unset options are
 * null rather than empty. start passes the step and its context to WithPythonStepExecution. The
 * descriptor names the function, fills the uv version list after a read-permission check, and
 * requires a FilePath, EnvVars and TaskListener in the context.
 */
package io.jenkins.plugins.python;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Util;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jenkins.model.Jenkins;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

public class WithPythonStep extends Step implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the constructor or setter receives blank text.
	 */
	private String version;
	private String tool;
	private boolean system;
	private String home;
	private String mirrorUrl;
	private String venv;
	private boolean clear;
	private boolean systemSitePackages;

	private boolean cuda;
	private String cudaHome;

	/**
	 * One of two ways to turn uv on; see isUvEnabled.
	 */
	private boolean uv;
	private String uvVersion;
	private String uvMirrorUrl;
	private String uvCacheDir;

	/**
	 * version is the only constructor argument; all other options come from setters.
	 */
	@DataBoundConstructor
	public WithPythonStep(String version) {
		this.version = Util.fixEmptyAndTrim(version);
	}

	public String getVersion() {
		return version;
	}

	@DataBoundSetter
	public void setVersion(String version) {
		this.version = Util.fixEmptyAndTrim(version);
	}

	public String getTool() {
		return tool;
	}

	@DataBoundSetter
	public void setTool(String tool) {
		this.tool = Util.fixEmptyAndTrim(tool);
	}

	public boolean isSystem() {
		return system;
	}

	@DataBoundSetter
	public void setSystem(boolean system) {
		this.system = system;
	}

	public String getHome() {
		return home;
	}

	@DataBoundSetter
	public void setHome(String home) {
		this.home = Util.fixEmptyAndTrim(home);
	}

	public String getMirrorUrl() {
		return mirrorUrl;
	}

	@DataBoundSetter
	public void setMirrorUrl(String mirrorUrl) {
		this.mirrorUrl = Util.fixEmptyAndTrim(mirrorUrl);
	}

	public String getVenv() {
		return venv;
	}

	@DataBoundSetter
	public void setVenv(String venv) {
		this.venv = Util.fixEmptyAndTrim(venv);
	}

	public boolean isClear() {
		return clear;
	}

	@DataBoundSetter
	public void setClear(boolean clear) {
		this.clear = clear;
	}

	public boolean isSystemSitePackages() {
		return systemSitePackages;
	}

	@DataBoundSetter
	public void setSystemSitePackages(boolean systemSitePackages) {
		this.systemSitePackages = systemSitePackages;
	}

	public boolean isCuda() {
		return cuda;
	}

	@DataBoundSetter
	public void setCuda(boolean cuda) {
		this.cuda = cuda;
	}

	public String getCudaHome() {
		return cudaHome;
	}

	@DataBoundSetter
	public void setCudaHome(String cudaHome) {
		this.cudaHome = Util.fixEmptyAndTrim(cudaHome);
	}

	public boolean isUv() {
		return uv;
	}

	@DataBoundSetter
	public void setUv(boolean uv) {
		this.uv = uv;
	}

	public String getUvVersion() {
		return uvVersion;
	}

	@DataBoundSetter
	public void setUvVersion(String uvVersion) {
		this.uvVersion = Util.fixEmptyAndTrim(uvVersion);
	}

	public String getUvMirrorUrl() {
		return uvMirrorUrl;
	}

	@DataBoundSetter
	public void setUvMirrorUrl(String uvMirrorUrl) {
		this.uvMirrorUrl = Util.fixEmptyAndTrim(uvMirrorUrl);
	}

	public String getUvCacheDir() {
		return uvCacheDir;
	}

	@DataBoundSetter
	public void setUvCacheDir(String uvCacheDir) {
		this.uvCacheDir = Util.fixEmptyAndTrim(uvCacheDir);
	}

	/**
	 * True when the uv flag is set or uvVersion pins something other than "latest", in any case;
	 * e.g. uv=false with uvVersion "0.4.1" gives true, while "LATEST" or null gives false.
	 */
	public boolean isUvEnabled() {
		return uv || uvVersion != null && !uvVersion.isEmpty() && !"latest".equalsIgnoreCase(uvVersion);
	}

	@Override
	@SuppressWarnings("MethodDoesntCallSuperMethod")
	public StepExecution start(StepContext context) throws Exception {
		// Each start builds a new execution that holds this step and the given context.
		return new WithPythonStepExecution(this, context);
	}

	@Extension
	@Symbol("withPython")
	public static class DescriptorImpl extends StepDescriptor {

		@Override
		public String getFunctionName() {
			return "withPython";
		}

		@Override
		public String getDisplayName() {
			return "Set up Python environment on PATH";
		}

		@Override
		public boolean takesImplicitBlockArgument() {
			// True makes the step take a closure body, as in withPython(...) { ... }.
			return true;
		}

		/**
		 * POST-only; the read-permission check runs only when a Jenkins instance is available, and
		 * the current value is passed through so the list can reflect it.
		 */
		@POST
		public ListBoxModel doFillUvVersionItems(@QueryParameter String uvVersion) {
			Jenkins instance = Jenkins.getInstanceOrNull();
			if (instance != null) {
				instance.checkPermission(Jenkins.READ);
			}
			return PythonInstaller.buildUvVersionItems(uvVersion);
		}

		@Override
		public Set<? extends Class<?>> getRequiredContext() {
			// Pipeline must supply a workspace, environment and listener before the step can
			// start.
			Set<Class<?>> context = new HashSet<>();
			context.add(FilePath.class);
			context.add(EnvVars.class);
			context.add(TaskListener.class);
			return Collections.unmodifiableSet(context);
		}
	}
}
