package statediagram.python;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;
import statediagram.model.Vertex;

public class PythonStateMachineWriter extends StateMachineCodeGenerator {
	PythonCodeTemplate pythonSyntax=new PythonCodeTemplate();
	
	public PythonStateMachineWriter(DiagramModel aModel, String aMachineName) {
		super(aModel, aMachineName);

	}

	private String writeIsInStateMethods(RouteContext ctx, int aIndt, String aFname, DiagramModel aModel)
	{
		String smethod="";
		for (Vertex v:aModel.getRoot().getVisibleStates())
		{
			if (v.isInitial())
				continue;
			List<Vertex> stacki;
			stacki = new ArrayList<>();
			//traverse the model to get the path to the designated state 
			aModel.getRoot().collectPath(v, stacki);
			String method = ctx.indentation(aIndt)+"def isIn"+v.getName()+"(self):\n";
			method+=ctx.indentation(aIndt+1) + "return(( True if("; 
			for (int i=0; i<stacki.size()-1; i++)
			{
				String prefixv = this.pythonSyntax.getStateVarName();
				if (stacki.get(i).getContainer() != aModel.getRoot().getRoot())
				{
					prefixv+=stacki.get(i).getContainer().getName();
				}
				method+="(self." +prefixv+ "== \""+stacki.get(i).getName()+"\")";
				if (i<stacki.size()-2)
				{
					method+=" and ";
				}				
			}
			
			method+=") else False))\n\n";
			smethod+=method;
		}
		return smethod;
	}
	
	private String writeInnermostStateMethod(RouteContext ctx, int aIndt, String aFname, DiagramModel aModel)
	{
		StringBuffer smethod=new StringBuffer();
		List<Vertex> ordered = this.sortStates(aModel.getRoot().getLeafStates(), aModel);
		
		smethod.append(ctx.indentation(aIndt)+"def getInnermostActiveState(self):\n");

		boolean isElse=false;
		boolean firstTime=true;
		int i=ordered.size()-1;
		int nr=ordered.size();
		while (nr>0)
		{
			if (!firstTime && i>=0)
			{
				isElse=true;
			}
			String statenm = ordered.get(i).getName();
			if (firstTime)				 
			{
				smethod.append(ctx.indentation(aIndt+1)+"if self.isIn"+statenm+"():\n");
				smethod.append(ctx.indentation(aIndt+2)+"return \""+statenm+"\"\n");
			}
			else
			{
				if (isElse)
				{	
					smethod.append(ctx.indentation(aIndt+1)+"elif self.isIn"+statenm+"():\n");
					smethod.append(ctx.indentation(aIndt+2)+"return \""+statenm+"\"\n");
				}
			}
			firstTime=false;
			nr--;
			i--;
		}
		//if nothing was found return None
		smethod.append(ctx.indentation(aIndt+1)+"else:\n");
		smethod.append(ctx.indentation(aIndt+2)+"return None\n");
		smethod.append(ctx.indentation(aIndt+1)+"\n");

		smethod.append(""+ctx.indentation(aIndt));

		return smethod.toString();
	}

	public void generateMachine(String aMachineName, FileWriter aDest, String aSrcFile, DiagramModel aModel) throws CodegenException {

		int indt=0; 
	

		writer = aDest;
		sourceName = aSrcFile;
	

		String codegenVers = CodegenConfig.getInstance().getVersion();
		RouteContext ctx=new RouteContext();
		ctx.setWriter(writer);
		RouteContext.setPrefix(aMachineName);
		
		String ns = CodegenConfig.getInstance().getNamespace();

		if (ns.length() !=0)
		{
			ctx.writeLine(ns);
			ctx.writeLine("");
		}
		writeCopyright(ctx, pythonSyntax);
		ctx.writeLine(pythonSyntax.getEndMarker() + " This file is generated from "+aSrcFile + " - do not edit manually "+pythonSyntax.getIncludeBlock());
		ctx.writeLine(pythonSyntax.getEndMarker() + " Generated on: "+ CodegenConfig.getInstance().getFileHeaderDate() +codegenVers+pythonSyntax.getIncludeBlock()+"\n\n");		

		if (aModel.hasNote())
		{
			ctx.writeLine(aModel.getNote());
		}
		writeClassHeader(ctx, indt, aModel);
		
		ctx.writeLine("");
		ctx.writeLine("");

		ctx.writeLine(ctx.indentation(indt+1) + "def processEvent(self,  event):");
		ctx.writeLine("");
		ctx.writeLine(ctx.indentation(indt+2) + "self.eventConsumed=False");
		ctx.writeLine("");
		ctx.writeLine(ctx.indentText(CodegenConfig.getInstance().getConfig().getProperty("AdditionalLocalMachineVars"), 2, false));		
		ctx.writeLine("");
		if (aModel.hasDescription())
		{			
			ctx.writeLine(ctx.indentation(indt+2) +"# action code");
			ctx.writeLine(ctx.indentText(aModel.getDescription(),indt+2, false));
			ctx.writeLine("");
		}
		super.writeStateFunction(ctx,aSrcFile, indt+1, aModel);
		
		
		if (aModel.hasName())
		{
			String postactionc  = aModel.getName();
			ctx.writeLine("");
			ctx.writeLine(ctx.indentation(2) +"# Post Action Code ");			
			ctx.writeRaw(ctx.indentText(postactionc,2, false));
			ctx.writeLine("");
		}
		
		ctx.writeLine(ctx.indentation(2) + "return self.eventConsumed");
		
		ctx.writeLine("");
		ctx.writeLine("");
		//Write isInState methods 
		
		ctx.writeLine(ctx.indentation(indt+1)+"# Helper(s) to find out if the machine is in a certain state\n");
		ctx.writeRaw(this.writeIsInStateMethods(ctx, indt+1, aSrcFile, aModel));
		ctx.writeLine("");
		ctx.writeLine(ctx.indentation(indt+1)+"# Helper to get id of innermost active state\n");
		ctx.writeRaw(this.writeInnermostStateMethod(ctx, indt+1, aSrcFile, aModel));
		ctx.writeLine("");
		
		
	}

	private void writeClassHeader(RouteContext ctx, int aI, DiagramModel aModel) {

		List<Vertex> children = aModel.getRoot().getVisibleStates();
		boolean hasBaseClass = false;
		if (!CodegenConfig.getInstance().getBaseClassMachine().isEmpty())
		{
			hasBaseClass = true;
		}
		
		try
		{
			
			ctx.writeLine("");

			if (hasBaseClass)
			{
				ctx.writeLine(ctx.indentation(aI)+ "class "+ this.machineName+"(" +CodegenConfig.getInstance().getBaseClassMachine()+"):");
			}
			else
			{
				ctx.writeLine(ctx.indentation(aI)+ "class "+ this.machineName+":");
			}

			ctx.writeLine("");

			aI++;
			ctx.writeLine(ctx.indentation(aI)+ "def __init__(self, errorhandler=None):");
			ctx.writeRaw("\n");
			ctx.writeLine(ctx.indentation(aI+1) + "''' Set state vars to default states '''");
			String statedefault = "self."+pythonSyntax.getStateVarName()+" = \"" + pythonSyntax.getClassHeader() +  aModel.resolveChoice(aModel.getRoot().getRoot()).getName() +"\" # set init state of top state \n";
			ctx.writeLine(ctx.indentText(statedefault+this.initStateAssignments(this.machineName, aModel.getRoot().getRoot(), aModel), aI+1,false));			 
			ctx.writeLine("");
			
			if (hasBaseClass)
			{
				ctx.writeLine(ctx.indentation(aI+1)+ "''' call init of base class '''");
				ctx.writeLine(ctx.indentation(aI+1)+ "super().__init__()");				
			}
			
			ctx.writeLine("");
			ctx.writeLine(ctx.indentation(aI+1)+ "''' call on entry code of default states '''");
			ctx.writeLine(ctx.indentText(this.buildEntryCode(aModel.getRoot().getRoot(), aModel,0), aI+1,false));
			ctx.writeLine("");

			this.writeEventsDictionary(ctx, aI+1, aModel);
			ctx.writeLine(ctx.indentation(aI+1)+ "self.eventConsumed=False");
			
			ctx.writeLine("");
			ctx.writeLine(ctx.indentation(aI+1)+ "if errorhandler is None:");
			ctx.writeLine(ctx.indentation(aI+2)+ "self.ehlr=self.errorhandler");
			ctx.writeLine(ctx.indentation(aI+1)+ "else:");
			ctx.writeLine(ctx.indentation(aI+2)+ "self.ehlr=errorhandler");
			ctx.writeLine("");
			ctx.writeLine("");
			ctx.writeLine(ctx.indentation(aI)+ "def errorhandler(self, msg):");
			ctx.writeLine(ctx.indentation(aI+1)+ "print (\"Error:\"  + msg)");			

		}
		catch (Exception e)
		{
			System.out.println("Internal error creating the machine class. Please create a bug report.");
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private void writeEventsDictionary(RouteContext aCtx, int aIdt, DiagramModel aModel)
	{
		boolean foundMsg=false;
		Iterator<String> it = collectEventNames(aModel).iterator();
		
		aCtx.writeLine(aCtx.indentation(aIdt)+ "self.events = {");
		while(it.hasNext())
		{
			String tmp;
			tmp = it.next();
			if (tmp.compareTo(this.machineName.toUpperCase()+"_NO_MSG")==0)
			{
				foundMsg=true;
			}
			aCtx.writeLine(aCtx.indentation(aIdt+1)+ "'"+ tmp+"',");
		}

		if (foundMsg==false)
		{
			aCtx.writeLine(aCtx.indentation(aIdt+1)+ "'"+this.machineName.toUpperCase()+"_NO_MSG'");
		}
		
		aCtx.writeLine(aCtx.indentation(aIdt)+ "}\n");
	}
	
	private String collectEntryCode(String aVarName, Vertex aV, DiagramModel aModel)
	{
		String code="";
		for (Vertex v:aModel.getRoot().getChildren(aV, false) )
		{
			if (!v.getChildren().isEmpty())
			{
				String subvarname = "self."+ this.pythonSyntax.getStateVarName()+v.getName();
				code = code + subvarname + "\n";
				code += this.collectEntryCode(aVarName, v, aModel);
			}
			
		}
		return code;
		
	}
	
	private String initStateAssignments(String aVarName, Vertex aV, DiagramModel aModel) throws CodegenException
	{
		String allinitinfo="";
		for (Vertex v:aModel.getRoot().getChildren(aV, false) )
		{
			if (!v.getChildren().isEmpty())
			{
				String subvarname = "self."+ this.pythonSyntax.getStateVarName()+v.getName();
				String initinfo = subvarname +" = \"" + pythonSyntax.getClassHeader() + aModel.resolveChoice(v).getName()+"\" # set init state of "+v.getName()+"\n";
				allinitinfo = allinitinfo + initinfo;
				allinitinfo = allinitinfo + this.initStateAssignments(aVarName, v, aModel);
			}
			
		}
		return allinitinfo;
	}



}
