/*
 * Declares RPC queries about a running computation for a notebook file: a window of table data for
 * an expression in a block, the variables visible at a block, and detailed information on one
 * expression. Each call is routed by the file id and answers asynchronously.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import java.util.List;

import jetbrains.datalore.platform.services.computation.model.table.TableData;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfo;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutableRpcService;
import jetbrains.ocelot.ot.rpc.routing.RoutingId;

@OtRpcService(
    name = "ComputationRuntimeInfoService",
    client = true
)
public interface ComputationRuntimeInfoService extends RoutableRpcService {

  /**
   * The row and column bounds select the slice of the table that is returned.
   */
  Async<TableData> getTableData(@RoutingId VfsEntityId fileId, NodeId blockId, int rowStart, int rowEnd, int colStart, int colEnd, String expressionText);
  Async<List<VariableInfo>> variableValuesRequest(@RoutingId VfsEntityId fileId, NodeId blockId);
  Async<DetailedVariableInfo> detailedVariableInfoRequest(@RoutingId VfsEntityId fileId, NodeId blockId, String expressionText);
}
